/*
 * Static helpers around the local log table, markers lookup and images. Log rows carry an isSended
 * flag that stays 0 until Api.setPosition succeeds for the row, after which DBActions.setIsSended
 * marks it. addToLog writes a row and starts sendLog right away. getNoSendedLog exports the same
 * unsent rows as JSON for the NFC push in SettingsActivity. encodeImage and saveImage convert
 * between JPEG files and Base64 text.
 */
package ru.obrara.lokura;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrara.lokura.connection.Api;
import ru.obrara.lokura.db.DBActions;
import ru.obrara.lokura.models.Values;

public class UtilsData {

	/**
	 * Returns a flat list alternating markers_id and sayname, so two rows give [id1, name1, id2,
	 * name2]. The key is escaped with sqlEscapeString before it goes into the WHERE clause. No
	 * rows or a null cursor give an empty list.
	 */
	public static ArrayList<String> getMarkersId (String key) {
		ArrayList<String> res = new ArrayList<String>();
		Cursor cursor = MainActivity.db.getMarkersQuery(" WHERE key=" + DatabaseUtils.sqlEscapeString(String.valueOf(key)));

		if (cursor!=null && (cursor.getCount()>0)) {
			for (int i=0; i<cursor.getCount(); i++) {
				res.add(cursor.getString(cursor.getColumnIndex("markers_id")));
				res.add(cursor.getString(cursor.getColumnIndex("sayname")));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return res;
	}

	public static void addToLog (String imei, String bypass_id, String markers_id,
				   String key, String comment, String pics, int isSended) {
		// getTimeInMillis does not depend on the time zone. Dividing by 1000 gives epoch seconds,
		// for example 5,000 ms becomes 5, which are stored as an int.
		Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		DBActions.addLog(imei, bypass_id, markers_id, key, comment, pics, isSended,  (int) (mCalendar.getTimeInMillis()/1000));
		sendLog();
	}

	/**
	 * Values.isSending is set before the thread starts and cleared when it ends. A call made while
	 * it is set starts no second upload.
	 */
	public static void sendLog () {
		if (!Values.isSending) {
			Values.isSending = true;
			Thread startThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Cursor cursor = MainActivity.db.getLogQuery("WHERE isSended = 0");

					if (cursor!=null && (cursor.getCount()>0)) {
						for (int i=0; i<cursor.getCount(); i++) {
							ArrayList<String> pics = new ArrayList<String>();
							String path = cursor.getString(cursor.getColumnIndex("pics"));
							// An empty pics column sends an empty list; otherwise the one stored
							// path is sent as a single-element list.
							if (path.length()>0) {
								pics.add(path);
							}

							Api api = new Api();
							if (api.setPosition(
									cursor.getString(cursor.getColumnIndex("imei")),
									cursor.getString(cursor.getColumnIndex("bypass_id")),
									cursor.getString(cursor.getColumnIndex("markers_id")),
									cursor.getString(cursor.getColumnIndex("key")),
									cursor.getInt(cursor.getColumnIndex("datetime")),
									cursor.getString(cursor.getColumnIndex("comment")),
									pics)) {
								// Only rows the server accepted are marked as sent. A failed row
								// keeps isSended = 0 and is picked up again by the next sendLog.
								DBActions.setIsSended(cursor.getInt(cursor.getColumnIndex("id")));
							}

							cursor.moveToNext();
						}
					}
					if (cursor != null) {
						cursor.close();
					}

					Values.isSending = false;
				}
			});
			startThread.start();
		}
	}

	/**
	 * A missing file gives "". Otherwise the image is decoded to a bitmap, compressed again as
	 * JPEG at quality 90, and Base64-encoded. DEFAULT flags insert line breaks into the output.
	 */
	public static String encodeImage(String filePath) {
		String encImage = "";
		File imagefile = new File(filePath);
		FileInputStream fiss = null;
		if (imagefile.exists()) {
			try {
				fiss = new FileInputStream(imagefile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bm = BitmapFactory.decodeStream(fiss);
			try {
				fiss.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			byte[] b = baos.toByteArray();
			encImage = Base64.encodeToString(b, Base64.DEFAULT);
		}
		return encImage;
	}

	/**
	 * Reads the same isSended = 0 rows as sendLog but leaves out the pics column. On a
	 * JSONException the entries built so far are returned.
	 */
	public static JSONArray getNoSendedLog () {
		JSONArray res = new JSONArray();

		try {
			Cursor cursor = MainActivity.db.getLogQuery("WHERE isSended = 0");
			if (cursor!=null && (cursor.getCount()>0)) {
				for (int i=0; i<cursor.getCount(); i++) {
					JSONObject item = new JSONObject();
					item.put("imei", cursor.getString(cursor.getColumnIndex("imei")));
					item.put("bypass_id", cursor.getString(cursor.getColumnIndex("bypass_id")));
					item.put("markers_id", cursor.getString(cursor.getColumnIndex("markers_id")));
					item.put("key", cursor.getString(cursor.getColumnIndex("key")));
					// The stored epoch seconds go as they are; the receiving phone stores and uploads
					// them.
					item.put("datetime", cursor.getInt(cursor.getColumnIndex("datetime")));
					item.put("comment", cursor.getString(cursor.getColumnIndex("comment")));
					res.put(item);

					cursor.moveToNext();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Reverses encodeImage. The Base64 text is decoded to a bitmap and written as JPEG at quality
	 * 90 to the image directory under the given name, replacing any existing file. Write errors
	 * are printed, not thrown.
	 */
	public static void saveImage (String filename, String data) {
		byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		File file = new File(UtilsMain.getImagePath() + "/" + filename);
		if (file.exists ()) {
			file.delete ();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			decodedByte.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deleting is done entirely by DBActions.delSended.
	 */
	public static void delSendedLog() {
		DBActions.delSended();
	}

}
