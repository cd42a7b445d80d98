/*
 * Runs the main screen: buttons start and stop a round, open the incident photo and settings
 * screens, and trigger an SOS that texts each stored number after a 3 s hold or a correct PIN; a
 * sliding panel shows today's log. onCreate loads settings and language, then init0 binds the
 * views and asks for permissions. init runs once READ_PHONE_STATE is held: it reads the device id,
 * opens the database, shows the splash screen and schedules UtilsData.sendLog every 30 s. While
 * Values.isStarted is true, NFC tags delivered by foreground dispatch reach onNewIntent and are
 * written to the log. State is kept in static Values fields and in the static ctx, db and
 * mainHandler.
 */
package ru.obrara.lokura;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrara.lokura.adapters.LogAdapter;
import ru.obrara.lokura.connection.Api;
import ru.obrara.lokura.db.DBadapter;
import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

public class MainActivity extends AppCompatActivity {

    /**
     * Reassigned on every onCreate, so it points to the latest instance; dialogs, intents and the
     * Api call all use it as their context.
     */
    public static MainActivity ctx;
    /**
     * Opened only in init, so it stays null until READ_PHONE_STATE is granted; the log panel reads
     * today's entries through it.
     */
    public static DBadapter db;
    /**
     * Created in onCreate on the main thread; a Consts.HANDLER_CHANGE_LANGUAGE message rebuilds
     * the whole screen in the new language.
     */
    public static Handler mainHandler;

    /**
     * Stops init from starting SplashActivity again when init reruns on the same instance, as it
     * does after a language change.
     */
    private boolean isSplashShown;
    /**
     * True while the log panel is open, so onBackPressed closes the panel instead of leaving the
     * activity.
     */
    private boolean isLogShown;
    /**
     * Repeats UtilsData.sendLog on the Timer's own thread; it is null until init runs and again
     * after onDestroy.
     */
    private Timer sendTimer;

    /**
     * Passed to enableForegroundDispatch in onResume together with the tag, NDEF and tech actions.
     */
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(),
            Ndef.class.getName()
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ctx = this;
        // Settings are read and the locale is applied before super.onCreate and setContentView, so
        // the layout inflates in the chosen language.
        Values.readSettings();
        // An empty stored language means none was chosen yet. The system locale's code, e.g. "ru",
        // is saved so later starts reuse it.
        if (Values.language.length() == 0) {
            Values.language = Resources.getSystem().getConfiguration().locale.getLanguage();
            Values.writeSettings();
        }
        UtilsMain.changeLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Fabric.with(this, new Crashlytics());

        // HANDLER_CHANGE_LANGUAGE re-inflates the layout. Every view is replaced, so init0 must run
        // after setContentView to bind listeners to the new views.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Consts.HANDLER_CHANGE_LANGUAGE: //Изменение языка
                        UtilsMain.changeLanguage(ctx);
                        setContentView(R.layout.activity_main);
                        init0();
                        break;
                }
            }
        };

        // First binding of the listeners; mainHandler calls init0 again after each relayout.
        init0();
    }

    /**
     * Binds listeners to the current layout's views, then either calls init at once or requests
     * permissions and leaves init to onRequestPermissionsResult. Because it reruns after a
     * language change, every listener must be attached here and not in onCreate.
     */
    private void init0() {

        setTitle("ЛОКУРА (ver.3.3 scp)");

        // Начать обход
        findViewById(R.id.llStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The device id exists only after init, so before permissions are granted a tap on
                // Start does nothing.
                if (Values.imei != null) {
                    Values.isStarted = true;
                    // The timetable is fetched on a separate thread so the network call stays off
                    // the UI thread; the round is marked started before that call returns.
                    Thread startThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new Api().getTimetable(Values.imei, ctx);
                        }
                    });
                    startThread.start();
                    updateStatus();

                    //Добавить в лог начало обхода
                    Values.bypass_id = UtilsMain.generateGuid();
                    // Start and stop entries carry marker id "0" and no tag key, unlike the tag
                    // reads logged in onNewIntent.
                    UtilsData.addToLog(Values.imei, Values.bypass_id, "0", "", getString(R.string.startObhod), "", 0);

                }
            }
        });

        // Закончить обход
        findViewById(R.id.llStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // bypass_id is left unchanged, so the stop entry carries the same id as its start
                // entry.
                Values.isStarted = false;
                updateStatus();

                //Добавить в лог конец обхода
                UtilsData.addToLog(Values.imei, Values.bypass_id, "0", "", getString(R.string.stopObhod), "", 0);
            }
        });

        // Происшествие
        findViewById(R.id.llPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(ctx, AddPhotoActivity.class));
            }
        });

        // Настройки
        findViewById(R.id.llSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(ctx, SettingsActivity.class));
            }
        });

        // SOS
        findViewById(R.id.btSos).setOnTouchListener(buttonOnTouchListener);
        // Calls sendSos once the SOS button has been held for 3 s in hold mode;
        // buttonOnTouchListener posts it and removes it again.
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                sendSos();
            }
        };

        // Окно лога
        findViewById(R.id.rlLogBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                slideToDown();
            }
        });
        // Opens the log panel and fills it with today's entries from the database.
        findViewById(R.id.relativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //Отобразить панель просмотра лога
                isLogShown = true;

                // The panel is placed 400 px lower and animates up to y 0.
                findViewById(R.id.rlLog).setY(400);
                findViewById(R.id.rlLogBg).setVisibility(View.VISIBLE);
                findViewById(R.id.rlLog).animate().y(0);

                // Получить текстовый лог
                Calendar cal;
                // The cut-off starts at today's local midnight as epoch ms and then has the zone
                // offset subtracted. With an offset of +3 h, for example, it moves 10 800 000 ms
                // earlier.
                cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                long currentDatetime = cal.getTimeInMillis();
                cal = Calendar.getInstance();
                currentDatetime = currentDatetime - cal.getTimeZone().getOffset(System.currentTimeMillis());

                // The cut-off is converted to epoch seconds, cast to int and appended to the WHERE
                // clause; only rows with a later datetime are returned.
                Cursor cursor = db.getLogQuery(" WHERE datetime > " +(int) (currentDatetime / 1000l));

                //Отобразить данные
                JSONArray log = new JSONArray();
                if (cursor != null && cursor.getCount() > 0) {
                    // Each pass reads the row at the cursor's current position and then advances
                    // the cursor, so the loop runs getCount times.
                    for (int i = 0; i < cursor.getCount(); i++) {

                        JSONObject item = new JSONObject();
                        try {
                            item.put("imei", cursor.getString(cursor.getColumnIndex("imei")));
                            item.put("bypass_id", cursor.getString(cursor.getColumnIndex("bypass_id")));
                            item.put("markers_id", cursor.getString(cursor.getColumnIndex("markers_id")));
                            item.put("key", cursor.getString(cursor.getColumnIndex("key")));
                            // The stored datetime is in seconds, so the offset in ms is divided by
                            // 1000 first; for example, 10 800 000 ms becomes 10 800 s.
                            int localdatatime = cursor.getInt(cursor.getColumnIndex("datetime"));
                            localdatatime = localdatatime - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 1000;
                            item.put("datetime", localdatatime);

                            item.put("comment", cursor.getString(cursor.getColumnIndex("comment")));
                            item.put("pics", cursor.getString(cursor.getColumnIndex("pics")));
                            item.put("isSended", cursor.getString(cursor.getColumnIndex("isSended")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        log.put(item);
                        cursor.moveToNext();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                GridView gvlog = (GridView) findViewById(R.id.gvlog);
                LogAdapter logAdapter = new LogAdapter(ctx);
                // A new adapter in MODE_HISTORY_LAST10 mode replaces the earlier one each time the
                // panel opens.
                logAdapter.setData(log, Consts.MODE_HISTORY_LAST10);
                gvlog.setAdapter(logAdapter);
            }
        });
        findViewById(R.id.rlLogHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                slideToDown();
            }
        });

        // Данные и разрешения
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                // One request covers SMS, storage, phone state, network and NFC; the answer comes
                // back in onRequestPermissionsResult under Consts.MY_PERMISSIONS.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.READ_EXTERNAL_STORAGE,  Manifest.permission.READ_PHONE_STATE,  Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.NFC}, Consts.MY_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,  Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.NFC}, Consts.MY_PERMISSIONS);
            }
        } else {
            // READ_PHONE_STATE is already held, so the device id can be read right away.
            init();
        }
    }

    /**
     * Needs READ_PHONE_STATE for getImei. It can run more than once on one instance, because each
     * language change calls init0 again, which calls init when the permission is held. Each run
     * reopens the database and restarts the timer.
     */
    private void init() {
        // Данные устройства
        Values.imei = getImei();
        Values.storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Объект для работы с БД
        db = new DBadapter(this);
        db.openMain();

        // Сплешскрин
        if (!isSplashShown) {
            isSplashShown = true;
            startActivity(new Intent(ctx, SplashActivity.class));
        }

        //Считать настройки
        Values.readSettings();
        // Redraws the buttons from the isStarted value just reloaded from settings.
        updateStatus();

        // Запуск таймера для отправки данных
        // A language change runs init again, so the earlier timer is cancelled first.
        if (sendTimer != null) {
            sendTimer.cancel();
        }
        sendTimer = new Timer();
        // The first send comes after 30 s and then every 30 s, on the Timer's thread rather than
        // the UI thread.
        sendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UtilsData.sendLog();
            }
        }, 30000, 30000);
    }

    /**
     * Saves settings first so the current isStarted is kept on disk. Then, when a round is
     * started, Start shows its dark image and is disabled while Stop and Photo are enabled; when
     * stopped, the opposite applies.
     */
    private void updateStatus() {
        //Записать настройки
        Values.writeSettings();

        //Обновить данные на экране
        ImageView ivStart = (ImageView)findViewById(R.id.ivStart);
        ImageView ivStop = (ImageView)findViewById(R.id.ivStop);
        ImageView ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
        LinearLayout llStart = (LinearLayout)findViewById(R.id.llStart);
        LinearLayout llStop = (LinearLayout)findViewById(R.id.llStop);
        LinearLayout llPhoto = (LinearLayout)findViewById(R.id.llPhoto);

        if (Values.isStarted)
        {
            ivStart.setImageResource(R.drawable.bt_start_dark);
            ivStop.setImageResource(R.drawable.bt_stop);
            ivPhoto.setImageResource(R.drawable.bt_photo);
        }
        else
        {
            ivStart.setImageResource(R.drawable.bt_start);
            ivStop.setImageResource(R.drawable.bt_stop_dark);
            ivPhoto.setImageResource(R.drawable.bt_photo_dark);
        }

        llStart.setEnabled(!Values.isStarted);
        llStop.setEnabled(Values.isStarted);
        llPhoto.setEnabled(Values.isStarted);
    }

    /**
     * Slides the log panel down by 5.2 times its own height over 400 ms, then hides the dim
     * background. fillAfter keeps the panel at its end position until onAnimationEnd clears the
     * animation.
     */
    private void slideToDown() {
        isLogShown = false;
        final RelativeLayout rlLog = (RelativeLayout)findViewById(R.id.rlLog);

        TranslateAnimation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                5.2f);
        animate.setDuration(400);
        animate.setFillAfter(true);
        animate.setFillEnabled(true);
        rlLog.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once the 400 ms slide has finished.
                rlLog.clearAnimation();
                findViewById(R.id.rlLogBg).setVisibility(View.GONE);
            }
        });
    }

    Runnable mRunnable;
    /**
     * Created during construction on the main thread; it delays timeRunnable for the hold-to-send
     * SOS.
     */
    Handler mHandler = new Handler();
    Runnable timeRunnable;
    /**
     * One digit per PIN box; showMsgPin clears all four each time it opens.
     */
    private String pin1 = "";
    private String pin2 = "";
    private String pin3 = "";
    private String pin4 = "";

    // Кнопка "SOS"
    private View.OnTouchListener buttonOnTouchListener = new View.OnTouchListener() {
        // In hold mode, a press starts a 3 s countdown and changes the label and icon. A release
        // restores them and removes the pending send, so sendSos runs only after a full 3 s hold.
        // Returning true consumes the touch, so ACTION_UP is also delivered here.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // In PIN mode a touch opens the PIN dialog instead of starting a hold timer.
                    if (Values.sosMode == Consts.MODE_SOS_PIN) { //Если ввод ПИН кода
                        showMsgPin();
                    }
                    if (Values.sosMode == Consts.MODE_SOS_NONE) { // Если зажатие кнопки
                        ((TextView)findViewById(R.id.tvSos)).setText(getString(R.string.sosSending));
                        ((ImageView)findViewById(R.id.ivSos)).setImageResource(R.drawable.ic_lock_open);
                        // For example, a release after 2 s cancels the send, while by 3 s it has
                        // already run.
                        mHandler.postDelayed(timeRunnable, 3000);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (Values.sosMode == Consts.MODE_SOS_NONE) {
                        ((TextView)findViewById(R.id.tvSos)).setText(getString(R.string.SOS));
                        ((ImageView)findViewById(R.id.ivSos)).setImageResource(R.drawable.ic_lock);
                        mHandler.removeCallbacks(timeRunnable);
                    }
                    break;
            }
            return true;
        }
    };

    // Проверить разрешения
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The first result, SEND_SMS, and READ_PHONE_STATE, which init needs for the device
            // id, decide. If either is denied, the activity closes. An empty result array falls
            // through to init.
            case Consts.MY_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                    finish();
                } else {
                    init();
                }
                return;
            }
        }
    }

    /**
     * getDeviceId needs READ_PHONE_STATE, which is why init is called only once that permission is
     * held.
     */
    private String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // FLAG_ACTIVITY_SINGLE_TOP delivers dispatched tags to onNewIntent of this running
        // activity rather than to a new instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Foreground dispatch is enabled on every resume and turned off again in onPause, so tags
        // reach this screen only while it is in front.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{filter}, techList);
        } else {
            // Values.noNfcShown limits the no-NFC message to a single showing for as long as that
            // flag keeps its value.
            if (!Values.noNfcShown) {
                Values.noNfcShown = true;
                UtilsMain.showMsgNoNfc(ctx);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Tags are logged only while a round is started, and only for the tag-discovered action.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) && Values.isStarted) {

            // Получение данных метки
            String key = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            ArrayList<String> markers_id = UtilsData.getMarkersId(key);

            // Добавить в лог, показать данные о метке или о чтении ключа
            String markers_id_ = "";
            String markers_name_ = "Прочитана метка";
            if (markers_id.size() > 0)
            {
                markers_id_ = markers_id.get(0);
                markers_name_ = markers_id.get(1);
            }

            UtilsData.addToLog(Values.imei, Values.bypass_id, markers_id_, key, markers_name_, "", 0);
            UtilsMain.showMsg(ctx, getString(R.string.nfcReaded));
        }
    }

    /**
     * Each byte is masked with 0xff so negative values map to 00–FF, then split into high and low
     * nibbles. For example, -95 (0xA1) gives "A1". The list's text "[04, A1]" has its brackets
     * removed and ", " replaced with ":". An empty array gives "".
     */
    private String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        ArrayList<String> outA = new ArrayList<String>();

        for (j = 0; j < inarray.length; ++j) {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            String element = hex[i];
            i = in & 0x0f;
            element += hex[i];
            outA.add(element);
        }
        return outA.toString().replace("[", "").replace("]", "").replace(", ", ":");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Таймер не создаётся, если разрешения не выданы
        if (sendTimer != null) {
            // Cancelling stops the 30 s sendLog schedule so it does not outlive the activity.
            sendTimer.cancel();
            sendTimer = null;
        }
    }

    // Показать сообщение
    private void showMsgOk(String title, String msg) {
        // A cancelable dialog with one button; Yes only dismisses it.
        final Dialog nag = new Dialog(ctx, R.style.dialog);
        nag.setCancelable(true);
        nag.setContentView(R.layout.msg_added);

        TextView tvTitle = (TextView)nag.findViewById(R.id.textView2);
        tvTitle.setText(title);
        TextView tvMsg = (TextView)nag.findViewById(R.id.tvMsg);
        tvMsg.setText(msg);
        TextView btYes = (TextView)nag.findViewById(R.id.btYes);
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nag.cancel();
            }
        });
        nag.show();
    }

    private void showMsgPin() {
        //Очистка перед началом
        pin1 = "";
        pin2 = "";
        pin3 = "";
        pin4 = "";

        final Dialog nag = new Dialog(ctx, R.style.dialog);
        nag.setCancelable(true);
        nag.setContentView(R.layout.msg_pin);

        TextView btYes = (TextView)nag.findViewById(R.id.btYes);
        TextView btNo = (TextView)nag.findViewById(R.id.btNo);
        final EditText etNumber1 = (EditText)nag.findViewById(R.id.etNumber1);
        final EditText etNumber2 = (EditText)nag.findViewById(R.id.etNumber2);
        final EditText etNumber3 = (EditText)nag.findViewById(R.id.etNumber3);
        final EditText etNumber4 = (EditText)nag.findViewById(R.id.etNumber4);

        // Whenever a key event finds exactly one character in the box, that character is stored in
        // its pin field, the box shows ● instead and focus moves to the next box.
        etNumber1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (etNumber1.getText().toString().length() == 1) {
                    pin1 = etNumber1.getText().toString();
                    etNumber1.setText("●");
                    etNumber2.requestFocus();
                }
                return false;
            }
        });
        etNumber2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (etNumber2.getText().toString().length() == 1) {
                    pin2 = etNumber2.getText().toString();
                    etNumber2.setText("●");
                    etNumber3.requestFocus();
                }
                return false;
            }
        });
        etNumber3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (etNumber3.getText().toString().length() == 1) {
                    pin3 = etNumber3.getText().toString();
                    etNumber3.setText("●");
                    etNumber4.requestFocus();
                }
                return false;
            }
        });
        etNumber4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (etNumber4.getText().toString().length() == 1) {
                    pin4 = etNumber4.getText().toString();
                    etNumber4.setText("●");
                    // The fourth digit triggers the check at once; for example, 1, 2, 3, 4 gives
                    // "1234", which is compared with Values.sosPin. A wrong PIN leaves the dialog
                    // open.
                    String pin = pin1 + pin2 + pin3 + pin4;
                    if (pin.equals(Values.sosPin)) {
                        nag.cancel();
                        sendSos();
                    }
                }
                return false;
            }
        });

        // Yes repeats the same comparison on the four stored digits.
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pin1 + pin2 + pin3 + pin4;
                if (pin.equals(Values.sosPin)) {
                    nag.cancel();
                    sendSos();
                }
            }
        });
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nag.cancel();
            }
        });
        // Shows the soft keyboard together with the dialog so digits can be typed right away.
        nag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        nag.show();
    }

    /**
     * Texts the same sosMsg to each stored number in list order, then reports that it was sent.
     * With no numbers, nothing is sent and a warning is shown instead. The report does not wait
     * for delivery, because sendSMS passes no sent or delivery intents.
     */
    private void sendSos() {
        if (Values.sosNumbers.size() > 0) {
            for (int i = 0; i < Values.sosNumbers.size(); i++)
                sendSMS(Values.sosNumbers.get(i), getString(R.string.sosMsg));
            showMsgOk(getString(R.string.info), getString(R.string.sosSended));
        }
        else
            showMsgOk(getString(R.string.warning), getString(R.string.noSosNumbers));
    }

    /**
     * Relies on SEND_SMS from the permission request; the null service-centre address selects the
     * default one.
     */
    private void sendSMS(String phoneNumber, String message) {
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, null, null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open log panel; only a press while the panel is closed leaves the
        // activity.
        if (isLogShown)
            slideToDown();
        else
            super.onBackPressed();
    }
}
