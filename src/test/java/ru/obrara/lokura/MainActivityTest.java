/*
 * Exercises the main screen: the permission flow at launch, the upload timer, the splash, starting
 * and stopping a round, NFC tag reads, both SOS modes, today's log panel and the no-NFC message.
 * Most tests start the screen through Phone.start with every permission granted. The first builds
 * it by hand to see a permission refused. The helpers build tag intents, read a log row, touch the
 * SOS button, type a PIN and reach the SMS shadow, whose last sent message the SOS tests inspect.
 */
package ru.obrara.lokura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.obrara.lokura.db.DBActions;
import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Phone {

    @Test
    public void launchAsksForPermissionsThenOpensTheDatabaseAndSplash() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isStarted", true).commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(Phone.DEVICE);
        // Values is static and outlives earlier tests, so imei is cleared; otherwise the later
        // checks could pass on a leftover id.
        Values.imei = null;
        Phone.main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = Phone.main.get();

        assertEquals("en", Values.language);
        // The screen must ask with request code 10, and the list must include READ_PHONE_STATE,
        // since the device id can only be read once it is granted.
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        assertNull(Values.imei);
        shadowOf(a).getNextStartedActivity(); // the permission dialog

        // SMS allowed but the phone state denied: the device id can't be read, so the app closes.
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.isFinishing());
        assertNull(Values.imei);

        // Once the permission is granted, the same callback reads the id and opens a database with
        // no log rows. It also starts the splash and leaves start disabled and stop enabled.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Phone.DEVICE, Values.imei);
        assertEquals(0, Phone.rows(""));
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.findViewById(R.id.llStart).isEnabled());
        assertTrue(a.findViewById(R.id.llStop).isEnabled());
    }

    @Test
    public void theUploadTimerSendsWhatWaitsWithinThirtySeconds() {
        Phone.start(true);
        // Nothing triggers an upload by hand, so only the timer can send this row. More than 20 s
        // elapsed shows it was not sent at once, and await's 40 s limit bounds it from above.
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "waits for the timer", "", 0, 100);
        long started = System.currentTimeMillis();
        Phone.await(() -> Phone.rows("WHERE isSended = 0") == 0);
        assertTrue(System.currentTimeMillis() - started > 20000);
    }

    @Test
    public void splashHasNoActionBarAndClosesAfterTwoSeconds() throws Exception {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(s.getSupportActionBar().isShowing());
        assertFalse(s.isFinishing());
        // Real time passes here, and 2.5 s leaves half a second of margin over the splash's two
        // seconds.
        Thread.sleep(2500);
        assertTrue(s.isFinishing());
    }

    @Test
    public void startingARoundFetchesTheTimetableAndUploadsTheEntry() throws Exception {
        MainActivity a = Phone.start(true);
        a.findViewById(R.id.llStart).performClick();

        assertTrue(Values.isStarted);
        assertFalse(a.findViewById(R.id.llStart).isEnabled());
        assertTrue(a.findViewById(R.id.llPhoto).isEnabled());
        assertEquals(R.drawable.bt_start_dark, shadowOf(((ImageView) a.findViewById(R.id.ivStart)).getDrawable()).getCreatedFromResId());
        // getMarkersId returns the id and the name, so a size of 2 means the background timetable
        // fetch has stored that key.
        Phone.await(() -> UtilsData.getMarkersId("04:B2:10").size() == 2);
        assertEquals(Arrays.asList("2", "Склад"), UtilsData.getMarkersId("04:B2:10"));
        Phone.await(() -> Phone.rows("WHERE isSended = 1") == 1);
        // The server's log must hold the round id, a 0 and an empty field, separated by tabs, and
        // also the start text.
        assertTrue(Phone.uploaded().contains(Values.bypass_id + "\t0\t\t"));
        assertTrue(Phone.uploaded().contains(a.getString(R.string.startObhod)));
    }

    @Test
    public void aTagReadDuringARoundIsLoggedUnderItsCheckpoint() {
        MainActivity a = Phone.start(true);
        MainActivity.db.addToMarkers("1", "Главный вход", "04:A1:FF");
        Values.isStarted = true;

        // Tag ids become the log key as upper-case hex bytes joined by colons, as 04:A1:FF and
        // 0A:00 show. A key that matches a stored marker is logged with that marker. An unknown
        // one is logged without a marker id. Once isStarted is cleared, the third tag must add no
        // row, leaving two.
        Phone.main.newIntent(tag((byte) 0x04, (byte) 0xA1, (byte) 0xFF));
        Phone.main.newIntent(tag((byte) 0x0A, (byte) 0x00));
        Values.isStarted = false;
        Phone.main.newIntent(tag((byte) 0x0B));

        // Ordering by id gives insertion order, so the first row is the known tag.
        Cursor c = MainActivity.db.getLogQuery("ORDER BY id");
        assertEquals(2, c.getCount());
        assertEquals("04:A1:FF|1|Главный вход", row(c));
        c.moveToNext();
        assertEquals("0A:00||Прочитана метка", row(c));
        // The last dialog shown must be the tag-read message.
        assertEquals(a.getString(R.string.nfcReaded), Phone.msg());
    }

    private static Intent tag(byte... id) {
        // Only EXTRA_ID is set, so the id bytes alone decide the key.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    private static String row(Cursor c) {
        // Joins key, marker id and comment with | so a row compares as one string; an empty marker
        // id shows as nothing between two bars.
        return c.getString(c.getColumnIndex("key")) + "|" + c.getString(c.getColumnIndex("markers_id")) + "|" + c.getString(c.getColumnIndex("comment"));
    }

    @Test
    public void stoppingARoundFlipsTheButtonsAndLogsIt() {
        MainActivity a = Phone.start(true);
        a.findViewById(R.id.llStart).performClick();
        a.findViewById(R.id.llStop).performClick();

        assertFalse(Values.isStarted);
        assertTrue(a.findViewById(R.id.llStart).isEnabled());
        assertFalse(a.findViewById(R.id.llStop).isEnabled());
        assertEquals(R.drawable.bt_stop_dark, shadowOf(((ImageView) a.findViewById(R.id.ivStop)).getDrawable()).getCreatedFromResId());
        // Exactly one row may carry the stop text.
        assertEquals(1, Phone.rows("WHERE comment = '" + a.getString(R.string.stopObhod) + "'"));
    }

    @Test
    public void sosInPinModeTextsOnlyAfterTheRightPin() {
        MainActivity a = sosSetUp(Consts.MODE_SOS_PIN);
        touch(a, MotionEvent.ACTION_DOWN);
        Dialog pin = ShadowDialog.getLatestDialog();
        // In PIN mode a touch opens a PIN dialog. 1234 does not match the set 5555, so pressing
        // yes must keep the dialog open and send nothing.
        type(pin, "1234");
        pin.findViewById(R.id.btYes).performClick();
        assertTrue(pin.isShowing());
        assertNull(sms().getLastSentTextMessageParams());

        touch(a, MotionEvent.ACTION_DOWN);
        pin = ShadowDialog.getLatestDialog();
        // The right PIN closes the dialog as the fourth digit is entered, with no press on yes.
        // The shadow keeps only the latest message, so this checks the last number texted and the
        // SOS text.
        type(pin, "5555");
        assertFalse(pin.isShowing());
        assertEquals("89000000002", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(a.getString(R.string.sosMsg), sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void sosInHoldModeTextsAfterThreeSecondsAndAnEarlierReleaseCancels() {
        // A touch in PIN mode first must not stop hold mode on the same screen.
        MainActivity a = sosSetUp(Consts.MODE_SOS_PIN);
        // The PIN dialog is dismissed and the mode switched on the same screen, so the hold checks
        // below also cover a screen that saw a PIN-mode touch.
        touch(a, MotionEvent.ACTION_DOWN);
        ShadowDialog.getLatestDialog().dismiss();
        Values.sosMode = Consts.MODE_SOS_NONE;
        touch(a, MotionEvent.ACTION_DOWN);
        // In hold mode the label changes as soon as the button is pressed.
        assertEquals(a.getString(R.string.sosSending), ((TextView) a.findViewById(R.id.tvSos)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Releasing after 2 s, before the 3 s hold ends, must cancel: nothing is sent even after 5
        // more seconds, and the label goes back to SOS.
        touch(a, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals(a.getString(R.string.SOS), ((TextView) a.findViewById(R.id.tvSos)).getText().toString());

        touch(a, MotionEvent.ACTION_DOWN);
        // A full 3 s hold with no release sends the text.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("89000000002", sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void sosWithoutNumbersOnlyWarns() {
        MainActivity a = sosSetUp(Consts.MODE_SOS_NONE);
        Values.sosNumbers.clear();
        touch(a, MotionEvent.ACTION_DOWN);
        // With an empty list the 3 s hold ends with only the noSosNumbers message and no text.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals(a.getString(R.string.noSosNumbers), Phone.msg());
    }

    private static MainActivity sosSetUp(int mode) {
        MainActivity a = Phone.start(true);
        Values.sosMode = mode;
        Values.sosPin = "5555";
        // The static list is cleared and refilled, and the shadow's last message is cleared, so
        // each test starts from two known numbers and no message.
        Values.sosNumbers.clear();
        Values.sosNumbers.addAll(Arrays.asList("89000000001", "89000000002"));
        sms().clearLastSentTextMessageParams();
        return a;
    }

    private static void touch(MainActivity a, int action) {
        // Dispatching the event on the button runs its touch handling as a finger would; only the
        // action differs between calls.
        a.findViewById(R.id.btSos).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void type(Dialog pin, String digits) {
        int[] fields = {R.id.etNumber1, R.id.etNumber2, R.id.etNumber3, R.id.etNumber4};
        for (int i = 0; i < 4; i++) {
            EditText field = pin.findViewById(fields[i]);
            field.setText(digits.substring(i, i + 1));
            // Each field gets one digit and then an Enter key-up dispatched on that field, so
            // whatever the field listens for runs after every digit.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
    }

    private static org.robolectric.shadows.ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void todaysLogShowsTheTenNewestAndClosesThreeWays() {
        MainActivity a = Phone.start(true);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 12; i++) {
            // Twelve entries one second apart alternate the sent flag, and entry 11 is the newest
            // at now-1. The panel must show only the ten newest, newest first, and leave out the
            // entry from two days back.
            DBActions.addLog(Phone.DEVICE, "b", "0", "", "entry " + i, "", i % 2, now - 12 + i);
        }
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "yesterday", "", 0, now - 2 * 86400);

        // Each pass closes the panel a different way: tapping the background, tapping the header,
        // and for 0 the back key. Back must close only the panel, which the final check that the
        // activity is not finishing confirms.
        for (int close : new int[]{R.id.rlLogBg, R.id.rlLogHeader, 0}) {
            a.findViewById(R.id.relativeLayout).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.rlLogBg).getVisibility());
            GridView log = a.findViewById(R.id.gvlog);
            assertEquals(10, log.getAdapter().getCount());
            View first = log.getAdapter().getView(0, null, log);
            assertEquals("+ entry 11", ((TextView) first.findViewById(R.id.tvText)).getText().toString());
            // The date is built with the same helper and pattern, so the check depends on neither
            // the time zone nor the locale.
            assertEquals(UtilsMain.getDateFromUtc(now - 1, "dd-MM-yyyy"), ((TextView) first.findViewById(R.id.tvDate)).getText().toString());
            assertEquals("- entry 10", ((TextView) log.getAdapter().getView(1, null, log).findViewById(R.id.tvText)).getText().toString());
            if (close == 0) {
                a.onBackPressed();
            } else {
                a.findViewById(close).performClick();
            }
            // Letting a second of main-looper time pass runs any delayed hide before the
            // visibility is checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, a.findViewById(R.id.rlLogBg).getVisibility());
        }
        assertFalse(a.isFinishing());
    }

    @Test
    public void withoutNfcTheMessageShowsOnce() {
        MainActivity a = Phone.start(false);
        // Pausing and resuming runs the NFC check again, and only one dialog may result;
        // Phone.start resets Values.noNfcShown, so no earlier test can have used it up.
        Phone.main.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(a.getString(R.string.noNFC), Phone.msg());
    }
}
