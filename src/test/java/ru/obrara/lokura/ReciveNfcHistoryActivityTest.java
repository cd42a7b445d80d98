/*
 * Checks that ReciveNfcHistoryActivity, started by an NDEF-discovered intent whose text/plain
 * record holds a JSON array of log entries, stores those entries and reports the outcome in its
 * tvMsg text. setUp calls Phone.start(true) before every test. receive builds the intent, runs the
 * activity, calls Phone.idle and returns the shown message. Each test then compares that message
 * with a string resource and counts database rows with Phone.rows.
 */
package ru.obrara.lokura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.obrara.lokura.connection.ReciveNfcHistoryActivity;

@RunWith(RobolectricTestRunner.class)
public class ReciveNfcHistoryActivityTest extends Phone {
    /** One entry as another phone sends it, up to its datetime. */
    private static final String ENTRY = "{\"imei\":\"1\",\"bypass_id\":\"b\",\"markers_id\":\"2\",\"key\":\"04:B2:10\",\"comment\":\"from a phone\",\"datetime\":";

    @Before
    public void setUp() {
        Phone.start(true);
    }

    /**
     * Callers finish ENTRY by appending a datetime and a closing brace, so "[" + ENTRY + "100}]"
     * is a complete one-entry array.
     */
    private static String receive(String payload) {
        // The message goes inside a Parcelable array under EXTRA_NDEF_MESSAGES, the form in which
        // an NDEF_DISCOVERED intent carries it.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createMime("text/plain", payload.getBytes()))});
        // setup() takes the activity through create, start and resume, so it has already read the
        // intent when get() returns.
        ReciveNfcHistoryActivity a = Robolectric.buildActivity(ReciveNfcHistoryActivity.class, intent).setup().get();
        Phone.idle();
        return ((TextView) a.findViewById(R.id.tvMsg)).getText().toString();
    }

    @Test
    public void everyReceivedEntryIsImported() {
        assertEquals(MainActivity.ctx.getString(R.string.recived), receive("[" + ENTRY + "100}," + ENTRY + "200}]"));
        // The two entries differ only in datetime (100 and 200), so a count of 2 shows neither was
        // dropped; received entries are expected to be stored with isSended = 0.
        assertEquals(2, Phone.rows("WHERE imei = '1' AND comment = 'from a phone' AND isSended = 0"));
    }

    @Test
    public void badDataSaysErrorDecode() {
        assertEquals(MainActivity.ctx.getString(R.string.errorDecode), receive("[{\"imei\":"));
        // An entry lacking a field after a good one: nothing is kept and no transaction stays open.
        assertEquals(MainActivity.ctx.getString(R.string.errorDecode), receive("[" + ENTRY + "100},{\"imei\":\"351756051523999\",\"comment\":\"no fields\"}]"));
        assertFalse(MainActivity.db.inTransaction());
        assertEquals(0, Phone.rows(""));
    }
}
