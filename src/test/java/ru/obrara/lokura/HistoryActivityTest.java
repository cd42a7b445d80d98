/*
 * Opens history from the settings screen and checks its two views. The first lists only today's
 * entries. The second lists a period picked in the date dialog, which holds only the entry from
 * three days back. pick opens one date button's picker, sets a day relative to today and confirms
 * it.
 */
package ru.obrara.lokura;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.obrara.lokura.db.DBActions;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends Phone {

    @Test
    public void historyShowsTodayThenTheChosenPeriod() {
        Phone.start(true);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 12; i++) {
            // Twelve entries are logged one second apart, ending now, and a thirteenth is dated
            // three days back, so only the twelve belong to today.
            DBActions.addLog(Phone.DEVICE, "b", "0", "", "today " + i, "", 1, now - i);
        }
        DBActions.addLog(Phone.DEVICE, "b", "0", "", "three days ago", "", 0, now - 3 * 86400);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.rlHistory).performClick();
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // idle runs what the screen posted to the main looper, so the list is filled before it is
        // counted.
        Phone.idle();
        GridView list = h.findViewById(R.id.gvHistory);
        assertEquals(12, list.getAdapter().getCount());

        h.findViewById(R.id.rlHistoryPeriod).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        // Four to two days ago brackets the entry from three days back and leaves out today's
        // twelve.
        pick(dates, R.id.btDateFrom, -4);
        pick(dates, R.id.btDateTo, -2);
        dates.findViewById(R.id.btYes).performClick();
        Phone.idle();
        list = h.findViewById(R.id.gvHistory);
        assertEquals(1, list.getAdapter().getCount());
        // The row text starts with "- " because that entry's sent flag is 0. The main log tests
        // show "+ " for 1.
        assertEquals("- three days ago", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvText)).getText().toString());
    }

    private static void pick(Dialog dates, int button, int days) {
        dates.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add carries over month and year, so a negative day count works across a month
        // boundary.
        day.add(Calendar.DAY_OF_MONTH, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button hands the chosen date to the listener of the date dialog
        // behind it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
