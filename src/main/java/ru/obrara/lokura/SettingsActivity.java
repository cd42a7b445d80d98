/*
 * Settings screen for the interface language, the history screen, syncing the local log, deleting
 * sent log entries, the SOS mode and the SOS phone numbers. Every change goes into the shared
 * Values fields and is saved at once with Values.writeSettings. init0 binds all views and builds
 * mainHandler, which other code and the click handlers post refresh codes to. A language change
 * inflates the layout again and runs init0 again, because the new views have no listeners. The
 * server check runs on a background thread, and the handler then switches between the server-sync
 * row and the NFC phone-sync row.
 */
package ru.obrara.lokura;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.obrara.lokura.adapters.PhonesAdapter;
import ru.obrara.lokura.connection.Api;
import ru.obrara.lokura.custom.ExpandableHeightGridView;
import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

public class SettingsActivity extends AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback {

	/**
	 * Set true in onCreate and false in onDestroy, so other code can check whether this screen
	 * currently exists.
	 */
	public static boolean isActive;
	/**
	 * Replaced on every init0, so it always points at the handler bound to the current views.
	 */
	public static Handler mainHandler;
	/**
	 * Gives the anonymous listeners and the handler a reference to this activity.
	 */
	private SettingsActivity ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before the layout is inflated; the language click handler keeps the same order of
		// changeLanguage, setContentView, init0.
		UtilsMain.changeLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		isActive = true;
		ctx = this;
		init0();
	}

	private void init0(){
		showLang();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Swallows clicks while the progress overlay is shown
		findViewById(R.id.pbProgress).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		findViewById(R.id.rlLanguage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles ru -> en -> TO -> ru
				if (Values.language.equals("ru")) {
					Values.language = "en";
				} else if (Values.language.equals("en")){
					Values.language = "TO";
				} else {
					Values.language = "ru";
				}

				// The new language is saved first, then MainActivity is told, then this screen
				// rebuilds itself. Calling setContentView again throws away every listener, so
				// init0 has to run after it.
				Values.writeSettings();
				showLang();
				// Assumes MainActivity has already set its static handler.
				MainActivity.mainHandler.obtainMessage(Consts.HANDLER_CHANGE_LANGUAGE).sendToTarget();
				UtilsMain.changeLanguage(ctx);
				setContentView(R.layout.activity_settings);
				init0();
			}
		});

		findViewById(R.id.rlHistory).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ctx, HistoryActivity.class));
			}
		});

		findViewById(R.id.rlSyncServ).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilsData.sendLog();
			}
		});

		findViewById(R.id.rlSyncPhone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null adapter means the device has no NFC. A disabled adapter only gets a
				// warning, and the help panel and the push callback are still set up.
				NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(ctx);
				if (mAdapter == null) {
					UtilsMain.showMsg(ctx, getString(R.string.noNFC));
				} else {
					if (!mAdapter.isEnabled()) {
						UtilsMain.showMsg(ctx, getString(R.string.enableNFC));
					}

					// Posting to its own handler shows the help panel on a later pass of the UI
					// loop, not inside this click.
					SettingsActivity.mainHandler.obtainMessage(Consts.HANDLER_SHOW_HELP).sendToTarget();
					// After this call the system asks createNdefMessage for the payload when a
					// push to another phone starts.
					mAdapter.setNdefPushMessageCallback(ctx, ctx);
				}
			}
		});

		findViewById(R.id.rlSyncDel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilsData.delSendedLog();
			}
		});

		((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_normal);
		((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_normal);
		// Both radio images are reset and then only the one matching sosMode is checked. Any other
		// mode value leaves both unchecked.
		if (Values.sosMode == Consts.MODE_SOS_PIN) {
			((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_checked);
		} else if (Values.sosMode == Consts.MODE_SOS_NONE) {
			((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_checked);
		}

		findViewById(R.id.rlSosPin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin();
			}
		});

		findViewById(R.id.rlSosNone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing None takes effect at once. The PIN option only changes the mode after a
				// valid PIN is entered in setPin.
				Values.sosMode = Consts.MODE_SOS_NONE;
				Values.writeSettings();
				((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_normal);
				((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_checked);
			}
		});

		findViewById (R.id.rlAddPhone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhone();
			}
		});

		// The no-argument Handler binds to the looper of the thread running init0, here the UI
		// thread, so handleMessage may touch views.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each code is checked separately. The progress codes are accepted but do nothing.
				if (msg.what == Consts.HANDLER_SHOW_HELP) {
					findViewById(R.id.rlNfcInfo).setVisibility(View.VISIBLE);
					findViewById(R.id.btClose).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							findViewById(R.id.rlNfcInfo).setVisibility(View.GONE);
						}
					});
				}

				if (msg.what == Consts.HANDLER_REFRESH_SERVER_STATE) {
					if (Values.isServerAlive) {
						findViewById(R.id.rlSyncServ).setVisibility(View.VISIBLE);
						findViewById(R.id.rlSyncPhone).setVisibility(View.GONE);
					} else {
						findViewById(R.id.rlSyncServ).setVisibility(View.GONE);
						findViewById(R.id.rlSyncPhone).setVisibility(View.VISIBLE);
					}
				}

				if (msg.what == Consts.HANDLER_REFRESH_PHONES) {
					// Each refresh builds a new adapter from the current sosNumbers. An empty list
					// hides the whole phones block.
					if (Values.sosNumbers.size() > 0) {
						findViewById(R.id.rlPhones).setVisibility(View.VISIBLE);
						ExpandableHeightGridView gvPhones = (ExpandableHeightGridView)findViewById(R.id.gvPhones);
						PhonesAdapter adap = new PhonesAdapter(ctx);
						adap.setData(Values.sosNumbers);
						gvPhones.setAdapter(adap);
						gvPhones.setExpanded(true);
					} else {
						findViewById(R.id.rlPhones).setVisibility(View.GONE);
					}
				}

				if (msg.what == Consts.HANDLER_SHOW_PROGRESS) {

				}

				if (msg.what == Consts.HANDLER_HIDE_PROGRESS) {

				}
			}
		};

		// Fills the phone list when the screen is built.
		mainHandler.obtainMessage(Consts.HANDLER_REFRESH_PHONES).sendToTarget();

		// The server check runs off the UI thread because Api.isServerAlive is given the activity
		// and performs the check.
		Thread startThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Api api = new Api();
				api.isServerAlive(ctx);
			}
		});

		startThread.start();
		// This message is queued without waiting for the thread. The first refresh therefore shows
		// whatever Values.isServerAlive held at that moment.
		mainHandler.obtainMessage(Consts.HANDLER_REFRESH_SERVER_STATE).sendToTarget();
	}

	/**
	 * Anything other than ru or TO is shown as English, which matches the click cycle that falls
	 * back to ru.
	 */
	private void showLang () {
		if (Values.language.equals("ru")) {
			((TextView)findViewById(R.id.tvLanguage)).setText(getString(R.string.russian));
		} else if (Values.language.equals("TO")){
			((TextView)findViewById(R.id.tvLanguage)).setText(getString(R.string.TOver));
		} else {
			((TextView)findViewById(R.id.tvLanguage)).setText(getString(R.string.english));
		}
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
		// The payload is the JSON array text of every unsent log entry, such as
		// [{"imei":...,"datetime":...}]. It is sent as a single text/plain MIME record, using the
		// bytes of the platform default charset.
		String data = UtilsData.getNoSendedLog().toString();
		if (data==null) {
			data = "ERROR";
		}
		NdefRecord record = NdefRecord.createMime("text/plain", data.getBytes());
		NdefMessage message = new NdefMessage(record);
		return message;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;

		// The home arrow enabled in init0 closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		isActive = false;
	}

	/**
	 * The dialog only accepts input of exactly 11 characters, for example "12345678901". Any other
	 * length leaves the dialog open and saves nothing. A valid number is appended, saved, and the
	 * list is refreshed through mainHandler.
	 */
	private void addPhone() {
		final Dialog nag = new Dialog(ctx,R.style.dialog);
		nag.setCancelable(true);
		nag.setContentView(R.layout.msg_add_phone);
		final TextView btYes = (TextView)nag.findViewById(R.id.btYes);
		final TextView btNo = (TextView)nag.findViewById(R.id.btNo);
		final EditText etPhone = (EditText)nag.findViewById(R.id.etPhone);

		btYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etPhone.getText().toString().length()==11) {
					Values.sosNumbers.add(etPhone.getText().toString());
					Values.writeSettings();
					nag.cancel();
					mainHandler.obtainMessage(Consts.HANDLER_REFRESH_PHONES).sendToTarget();
				}
			}
		});

		btNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nag.cancel();
			}
		});

		// The keyboard opens together with the dialog so the number can be typed at once.
		nag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		nag.show();
	}

	/**
	 * The dialog requires exactly 4 characters. With valid input it saves the PIN, switches the
	 * mode to PIN, saves again and updates the radio images. With 3 or 5 characters nothing
	 * changes and the dialog stays open.
	 */
	private void setPin() {
		final Dialog nag = new Dialog(ctx,R.style.dialog);
		nag.setCancelable(true);
		nag.setContentView(R.layout.msg_add_pin);
		final TextView btYes = (TextView)nag.findViewById(R.id.btYes);
		final TextView btNo = (TextView)nag.findViewById(R.id.btNo);
		final EditText etPin = (EditText)nag.findViewById(R.id.etPin);

		btYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etPin.getText().toString().length()==4) {
					Values.sosPin = etPin.getText().toString();
					Values.writeSettings();

					Values.sosMode = Consts.MODE_SOS_PIN;
					Values.writeSettings();
					((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_checked);
					((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_normal);
					nag.cancel();
				}
			}
		});

		btNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nag.cancel();
			}
		});

		nag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		nag.show();
	}

}
