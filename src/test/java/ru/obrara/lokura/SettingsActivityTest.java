/*
 * Exercises SettingsActivity one row at a time. Every test calls Phone.start before building a
 * fresh screen through settings(), then clicks a row. It checks the settings reloaded by
 * Values.readSettings, the rows counted by Phone.rows, the dialogs shown and which rows are
 * visible. Values holds static fields that the screens and these tests share, so several tests set
 * sosMode, sosNumbers or isServerAlive before building the screen.
 */
package ru.obrara.lokura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.obrara.lokura.db.DBActions;
import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends Phone {

    /**
     * setup() runs create, start and resume, so the returned activity's views can be clicked at
     * once.
     */
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void syncWithServerUploadsOnlyWhatTheServerAccepts() throws Exception {
        Phone.start(true);
        // The last argument is the datetime that the row counts below select on; the argument
        // before it is the sent flag, here 0 for both entries.
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "kept by the server", "", 0, 100);
        // The entry with a null device id stays unsent (isSended 0 at datetime 200), while the
        // entry with an id is marked sent; this shows that only accepted entries get the flag.
        DBActions.addLog(null, "b", "0", "", "no device id", "", 0, 200);
        settings().findViewById(R.id.rlSyncServ).performClick();
        // The counts are taken only after Values.isSending reads false, so the upload has
        // finished.
        Phone.await(() -> !Values.isSending);

        assertEquals(1, Phone.rows("WHERE isSended = 1 AND datetime = 100"));
        assertEquals(1, Phone.rows("WHERE isSended = 0 AND datetime = 200"));
        assertTrue(Phone.uploaded().contains("kept by the server"));
    }

    @Test
    public void languageCyclesAndBothScreensReinflate() {
        MainActivity main = Phone.start(true);
        SettingsActivity s = settings();
        // The arrays are indexed by click count: the first click gives TO, the second ru, the
        // third en. TO and ru show the same start text.
        String[] languages = {"TO", "ru", "en"};
        String[] labels = {"Версия ТО", "Русский", "English"};
        String[] starts = {"Начать обход", "Начать обход", "Start round"};
        for (int i = 0; i < 3; i++) {
            // llStart is captured before the click so that assertNotSame can prove MainActivity
            // inflated a new layout rather than only changing text.
            View start = main.findViewById(R.id.llStart);
            s.findViewById(R.id.rlLanguage).performClick();
            Phone.idle();
            assertEquals(languages[i], Values.language);
            assertEquals(labels[i], ((TextView) s.findViewById(R.id.tvLanguage)).getText().toString());
            assertNotSame(start, main.findViewById(R.id.llStart));
            assertEquals(starts[i], ((TextView) ((ViewGroup) main.findViewById(R.id.llStart)).getChildAt(1)).getText().toString());
        }
        // readSettings reloads the stored value, so "en" proves the last choice was saved, not
        // only held in Values.
        Values.readSettings();
        assertEquals("en", Values.language);
    }

    /** Types each input into the row's dialog; only one of the given length closes it. */
    private static void enter(SettingsActivity s, int row, int field, int length, String... inputs) {
        for (String input : inputs) {
            s.findViewById(row).performClick();
            // Each click opens a new dialog, so the latest dialog is the one opened by this click.
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(field)).setText(input);
            d.findViewById(R.id.btYes).performClick();
            // For length 4 and the inputs "123", "12345" and "4321", the 3- and 5-character inputs
            // leave the dialog showing (true equals true), and only "4321" closes it.
            assertEquals(input.length() != length, d.isShowing());
        }
    }

    @Test
    public void sosModeTakesOnlyAFourCharacterPin() {
        Phone.start(true);
        // The mode starts at none, so a later MODE_SOS_PIN can only come from the accepted PIN.
        Values.sosMode = Consts.MODE_SOS_NONE;
        SettingsActivity s = settings();
        enter(s, R.id.rlSosPin, R.id.etPin, 4, "123", "12345", "4321");
        Values.readSettings();
        assertEquals("4321", Values.sosPin);
        assertEquals(Consts.MODE_SOS_PIN, Values.sosMode);
        // getCreatedFromResId gives the resource the ImageView's drawable was built from, so
        // rb_checked means the PIN option is drawn as selected.
        assertEquals(R.drawable.rb_checked, shadowOf(((ImageView) s.findViewById(R.id.ivPin)).getDrawable()).getCreatedFromResId());

        s.findViewById(R.id.rlSosNone).performClick();
        Values.readSettings();
        assertEquals(Consts.MODE_SOS_NONE, Values.sosMode);
        assertEquals(R.drawable.rb_checked, shadowOf(((ImageView) s.findViewById(R.id.ivNone)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sosNumbersTakeElevenCharactersAndARowsIconRemovesOne() {
        Phone.start(true);
        // Cleared so the list holds only what this test adds, which makes its toString exactly
        // "[89123456789]".
        Values.sosNumbers.clear();
        SettingsActivity s = settings();
        // The 10- and 12-character numbers are refused and the 11-character one is kept.
        enter(s, R.id.rlAddPhone, R.id.etPhone, 11, "8912345678", "891234567890", "89123456789");
        Phone.idle();
        assertEquals("[89123456789]", Values.sosNumbers.toString());
        assertEquals(View.VISIBLE, s.findViewById(R.id.rlPhones).getVisibility());
        GridView phones = s.findViewById(R.id.gvPhones);
        // getView with a null convertView builds row 0 straight from the adapter, without a layout
        // pass of the GridView.
        View row = phones.getAdapter().getView(0, null, phones);
        // 89123456789 is shown grouped as the first digit, then three digits in brackets, then
        // 3-2-2 digits joined by dashes.
        assertEquals("8 (912) 345-67-89", ((TextView) row.findViewById(R.id.tvText)).getText().toString());

        row.findViewById(R.id.ivPic).performClick();
        Phone.idle();
        // The re-read shows the removal was saved; the now-empty list must also hide rlPhones.
        Values.readSettings();
        assertTrue(Values.sosNumbers.isEmpty());
        assertEquals(View.GONE, s.findViewById(R.id.rlPhones).getVisibility());
    }

    @Test
    public void serverStateChoosesTheSyncButton() throws Exception {
        Phone.start(true);
        // Starting from false means a visible rlSyncServ reflects the state the screen finds, not
        // a value left behind by an earlier test.
        Values.isServerAlive = false;
        SettingsActivity alive = settings();
        Phone.await(() -> alive.findViewById(R.id.rlSyncServ).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, alive.findViewById(R.id.rlSyncPhone).getVisibility());

        // Inside withServerDown a new screen must show the phone sync row instead, so each screen
        // shows exactly one of the two sync rows.
        Phone.withServerDown(() -> {
            SettingsActivity dead = settings();
            Phone.await(() -> dead.findViewById(R.id.rlSyncPhone).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, dead.findViewById(R.id.rlSyncServ).getVisibility());
        });
    }

    @Test
    public void syncWithPhoneWarnsWhenNfcIsOffAndPushesTheUnsentEntries() throws Exception {
        Phone.start(true);
        DBActions.addLog(Phone.DEVICE, "b", "1", "04:A1:FF", "unsent", "", 0, 100);
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "sent", "", 1, 200);
        SettingsActivity s = settings();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(s);
        // With the adapter reporting disabled, the click is expected to warn with enableNFC and
        // show the rlNfcInfo panel.
        shadowOf(nfc).setEnabled(false);
        s.findViewById(R.id.rlSyncPhone).performClick();
        Phone.idle();
        assertEquals(s.getString(R.string.enableNFC), msg());
        assertEquals(View.VISIBLE, s.findViewById(R.id.rlNfcInfo).getVisibility());

        TimeZone zone = TimeZone.getDefault();
        // The zone moves to GMT+03:00 while the message is built and is restored in finally so
        // later tests keep the default; the pushed datetime must still equal the stored 100.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        NdefRecord record;
        try {
            // The test calls the push callback that the screen registered with the adapter
            // directly, as Android would when another device comes in range.
            record = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("text/plain", record.toMimeType());
        JSONArray pushed = new JSONArray(new String(record.getPayload()));
        // Only the entry with sent flag 0 is pushed; the entry flagged 1 is left out.
        assertEquals(1, pushed.length());
        assertEquals("unsent", pushed.getJSONObject(0).getString("comment"));
        assertEquals(100, pushed.getJSONObject(0).getInt("datetime"));

        s.findViewById(R.id.btClose).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.rlNfcInfo).getVisibility());
    }

    @Test
    public void syncWithPhoneWithoutNfcOnlySaysSo() {
        Phone.start(false);
        SettingsActivity s = settings();
        s.findViewById(R.id.rlSyncPhone).performClick();
        Phone.idle();
        // Two dialogs are expected in all, and with no NFC adapter the rlNfcInfo panel is never
        // opened.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(s.getString(R.string.noNFC), msg());
        assertEquals(View.GONE, s.findViewById(R.id.rlNfcInfo).getVisibility());
    }

    @Test
    public void deleteSentKeepsTheUnsent() {
        Phone.start(true);
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "sent", "", 1, 100);
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "unsent", "", 0, 200);
        // The click deletes the entry flagged as sent (datetime 100) and keeps the unsent one,
        // leaving one row in total.
        settings().findViewById(R.id.rlSyncDel).performClick();
        assertEquals(1, Phone.rows(""));
        assertEquals(1, Phone.rows("WHERE comment = 'unsent'"));
    }
}
