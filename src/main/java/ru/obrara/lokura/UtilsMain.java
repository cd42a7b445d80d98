package ru.obrara.lokura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

/**
 * Общие методы экранов: язык, сообщения, картинки, форматирование
 */
public class UtilsMain {

	/**
	 * Applies Values.language ("ru", "en", "TO") to the context's resources, so layouts inflated
	 * afterwards use that language. Nothing is changed before a language is read.
	 */
	public static void changeLanguage(Context ctx) {
		if (Values.language == null) {
			return;
		}
		Resources res = ctx.getResources();
		Configuration config = res.getConfiguration();
		config.locale = new Locale(Values.language);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static String generateGuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Shows the text in the msg_added dialog; its button closes it.
	 */
	public static void showMsg(Context ctx, String msg) {
		final Dialog nag = new Dialog(ctx, R.style.dialog);
		nag.setCancelable(true);
		nag.setContentView(R.layout.msg_added);
		((TextView)nag.findViewById(R.id.tvMsg)).setText(msg);
		nag.findViewById(R.id.btYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nag.cancel();
			}
		});
		nag.show();
	}

	public static void showMsgNoNfc(Context ctx) {
		showMsg(ctx, ctx.getString(R.string.noNFC));
	}

	public static String getImagePath() {
		return Values.storageDir.getAbsolutePath();
	}

	/**
	 * Writes a width x height copy of the picture beside it, ".jpeg" replaced by "-thumb.jpeg".
	 */
	public static void createThumb(String path, int width, int height) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		writeJpeg(Bitmap.createScaledBitmap(bm, width, height, true), path.replace(".jpeg", "-thumb.jpeg"));
	}

	/**
	 * Rewrites the picture so its longer side is at most Consts.smallerSize; a smaller one stays.
	 */
	public static void createSmaller(String path) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		int side = Math.max(bm.getWidth(), bm.getHeight());
		if (side > Consts.smallerSize) {
			writeJpeg(Bitmap.createScaledBitmap(bm, bm.getWidth() * Consts.smallerSize / side,
					bm.getHeight() * Consts.smallerSize / side, true), path);
		}
	}

	private static void writeJpeg(Bitmap bm, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void hideKeyboard(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public static String getDateFromUtc(int seconds, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
	}

	/**
	 * 89123456789 gives "8 (912) 345-67-89".
	 */
	public static String formatStringAsPhoneNumber(String number) {
		return number.substring(0, 1) + " (" + number.substring(1, 4) + ") " + number.substring(4, 7)
				+ "-" + number.substring(7, 9) + "-" + number.substring(9);
	}
}
