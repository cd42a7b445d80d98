/*
 * Checks data rules below the screens. The settings must keep the SOS numbers. Log rows and
 * markers with the same key are updated in place. An unknown device keeps its old timetable and
 * markers. Rows stay unsent while the server can't be reached. setUp starts the main screen
 * through Phone, so MainActivity.db is open before each test.
 */
package ru.obrara.lokura;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.obrara.lokura.connection.Api;
import ru.obrara.lokura.db.DBActions;
import ru.obrara.lokura.models.Values;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest extends Phone {

    @Before
    public void setUp() {
        Phone.start(true);
    }

    @Test
    public void sosNumbersSurviveTheSettingsRoundTrip() {
        // Both a filled list and an empty one are tried. Each is written, replaced in memory by a
        // stale value, then read back, so the assertion can only pass if storage held it.
        for (ArrayList<String> numbers : Arrays.asList(new ArrayList<>(Arrays.asList("89000000001", "89000000002")), new ArrayList<String>())) {
            Values.sosNumbers = numbers;
            Values.writeSettings();
            Values.sosNumbers = new ArrayList<>(Arrays.asList("stale"));
            Values.readSettings();
            assertEquals(numbers, Values.sosNumbers);
        }
    }

    @Test
    public void aLogRowOrMarkerWithTheSameKeyIsUpdatedNotAdded() {
        // The first two calls share datetime 100, so the second replaces the first's comment and
        // sent flag. The third has datetime 101 and adds a row, for two in all.
        MainActivity.db.addToLog("1", "b", "0", "", "first", "", 0, 100);
        MainActivity.db.addToLog("1", "b", "0", "", "second", "", 1, 100);
        MainActivity.db.addToLog("1", "b", "0", "", "later", "", 0, 101);
        assertEquals(2, Phone.rows(""));
        assertEquals(1, Phone.rows("WHERE datetime = 100 AND comment = 'second' AND isSended = 1"));

        // The second call for id 1 replaces the first's name and key, so three calls leave two
        // markers, and the new key finds the new name.
        MainActivity.db.addToMarkers("1", "Gate", "04:A1:FF");
        MainActivity.db.addToMarkers("1", "Main gate", "04:A1:FE");
        MainActivity.db.addToMarkers("2", "Store", "04:B2:10");
        assertEquals(2, MainActivity.db.getMarkersQuery("").getCount());
        assertEquals(Arrays.asList("1", "Main gate"), UtilsData.getMarkersId("04:A1:FE"));
    }

    @Test
    public void anUnknownDeviceKeepsTheOldTimetableAndMarkers() {
        MainActivity.db.addToMarkers("9", "Old", "AA");
        Values.timetable = "old";
        // Only Phone.DEVICE's timetable is copied into the server's data, so this id is expected
        // to get no usable answer. getTimetable then leaves Values.timetable and the markers table
        // as they were.
        new Api().getTimetable("000000000000000", MainActivity.ctx);
        assertEquals("old", Values.timetable);
        assertEquals(Arrays.asList("9", "Old"), UtilsData.getMarkersId("AA"));
    }

    @Test
    public void anUnreachableUploadStaysUnsentUntilTheServerAnswers() throws Exception {
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "waits", "", 0, 100);
        // sendLog runs against a closed port until isSending drops, and the row must still be
        // unsent. Once the address is restored, the next sendLog empties the queue.
        Phone.withServerDown(() -> {
            UtilsData.sendLog();
            Phone.await(() -> !Values.isSending);
        });
        assertEquals(1, Phone.rows("WHERE isSended = 0"));
        UtilsData.sendLog();
        Phone.await(() -> Phone.rows("WHERE isSended = 0") == 0);
    }
}
