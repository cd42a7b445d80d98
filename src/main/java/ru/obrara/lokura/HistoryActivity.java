/*
 * Lists stored log entries either for today or for a period the user picks, in a grid inside a
 * scroll view. The HANDLER_REFRESH branch of mainHandler does all loading: it queries
 * MainActivity.db with bounds chosen by mode, copies each row into a JSONObject and gives the
 * resulting JSONArray to a new LogAdapter. The two option rows set mode and their radio images;
 * the day option posts a refresh at once, and the period option opens a dialog whose date pickers
 * update the bounds and whose confirm button posts the refresh. onCreate starts in day mode and
 * posts the first refresh, so the list fills as soon as the screen opens.
 */
package ru.obrara.lokura;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrara.lokura.adapters.LogAdapter;
import ru.obrara.lokura.custom.ExpandableHeightGridView;
import ru.obrara.lokura.models.Consts;

public class HistoryActivity extends AppCompatActivity {
    /**
     * Static so other classes can post HANDLER_REFRESH or HANDLER_HIDE_PROGRESS to the current
     * screen.
     */
    public static Handler mainHandler;

    private JSONArray history;

    private Context ctx;

    /**
     * The Calendars hold the chosen days for labels and pickers, while dateFrom and dateTo hold
     * the matching seconds used in the period query; each pair is updated together.
     */
    private Calendar dateFromC, dateToC;
    int dateFrom, dateTo;

    // MODE_HISTORY_DAY: today only, MODE_HISTORY_PERIOD: chosen period
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtilsMain.changeLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = this;

        dateFromC = Calendar.getInstance();
        dateFromC.set(dateFromC.HOUR_OF_DAY, 0);
        dateFromC.set(dateFromC.MINUTE, 0);
        dateFromC.set(dateFromC.SECOND, 1);
        // Local 00:00:01 today in epoch milliseconds, minus the zone's current offset, in seconds.
        // With an offset of +3 hours (10,800,000 ms), the result is 10,800 below the epoch second
        // of local 00:00:01.
        dateFrom = (int) ((dateFromC.getTimeInMillis() - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())) / 1000);


        dateToC = Calendar.getInstance();
        dateToC.set(dateToC.HOUR_OF_DAY, 23);
        dateToC.set(dateToC.MINUTE, 59);
        dateToC.set(dateToC.SECOND, 59);
        // Same shift as dateFrom, applied to 23:59:59 of today.
        dateTo = (int) ((dateToC.getTimeInMillis() - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())) / 1000);


        ((TextView)findViewById(R.id.tvDates)).setText(getDateString(dateFromC) + " - " + getDateString(dateToC));


        findViewById(R.id.rlHistoryDay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the mode before HANDLER_REFRESH so the reload takes the today branch.
                mode = Consts.MODE_HISTORY_DAY;
                ((ImageView)findViewById(R.id.ivDay)).setImageResource(R.drawable.rb_checked);
                ((ImageView)findViewById(R.id.ivPeriod)).setImageResource(R.drawable.rb_normal);

                // sendToTarget only queues the message, so the refresh runs after this click
                // handler returns.
                mainHandler.obtainMessage(Consts.HANDLER_REFRESH).sendToTarget();
            }
        });
        findViewById(R.id.rlHistoryPeriod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = Consts.MODE_HISTORY_PERIOD;
                ((ImageView)findViewById(R.id.ivDay)).setImageResource(R.drawable.rb_normal);
                ((ImageView)findViewById(R.id.ivPeriod)).setImageResource(R.drawable.rb_checked);

                // The list reloads only when the dialog is confirmed. Cancelling leaves the period
                // mode but keeps the previous list on screen.
                setDates();
            }
        });

        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if(message.what == Consts.HANDLER_REFRESH) {
                    Cursor cursor = null;

                    // Day mode ignores dateFrom and dateTo and recomputes today's midnight on
                    // every refresh, so the range follows the current day.
                    if (mode == Consts.MODE_HISTORY_DAY) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(cal.HOUR_OF_DAY, 0);
                        cal.set(cal.MINUTE, 0);
                        cal.set(cal.SECOND, 0);

                        long currentDatetime = cal.getTimeInMillis() - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
                        // The value is truncated to int seconds and stored back in the long.
                        currentDatetime = (int) (currentDatetime / 1000);

                        cursor = MainActivity.db.getLogQuery(" WHERE datetime > " + currentDatetime);
                    }else if(mode == Consts.MODE_HISTORY_PERIOD){
                        ((TextView)findViewById(R.id.tvDates)).setText(getDateString(dateFromC) + " - " + getDateString(dateToC));
                        // Both bounds are strict, so rows exactly at the start or end second are
                        // not listed.
                        cursor = MainActivity.db.getLogQuery(" WHERE datetime > " + dateFrom + " AND datetime < " + dateTo);
                    }

                    JSONArray log = new JSONArray();

                    // If mode matches neither branch, cursor stays null and an empty list is
                    // shown.
                    if(cursor != null && cursor.getCount() > 0){
                        for(int i = 0;i<cursor.getCount();i++){
                            JSONObject item = new JSONObject();
                            try {
                                item.put("imei", cursor.getString(cursor.getColumnIndex("imei")));
                                item.put("bypass_id", cursor.getString(cursor.getColumnIndex("bypass_id")));

                                item.put("markers_id", cursor.getString(cursor.getColumnIndex("markers_id")));
                                item.put("key", cursor.getString(cursor.getColumnIndex("key")));
                                // The stored seconds are shifted down by the zone offset again for
                                // display; getOffset gives milliseconds, so +3 hours subtracts
                                // 10,800.
                                int localdatatime = cursor.getInt(cursor.getColumnIndex("datetime")) - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())/1000;
                                item.put("datetime", localdatatime);
                                item.put("comment", cursor.getString(cursor.getColumnIndex("comment")));
                                item.put("pics", cursor.getString(cursor.getColumnIndex("pics")));
                                item.put("isSended", cursor.getString(cursor.getColumnIndex("isSended")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            log.put(item);
                            // Each pass reads the row at the cursor's current position and then
                            // advances, for getCount passes.
                            cursor.moveToNext();
                        }
                    }

                    // The cursor is closed only after all rows have been copied into the
                    // JSONArray.
                    if (cursor != null) {
                        cursor.close();
                    }
                    ExpandableHeightGridView gvHistory = ((ExpandableHeightGridView)findViewById(R.id.gvHistory));
                    // A new adapter is built on each refresh and always gets MODE_HISTORY_ALL,
                    // whatever the screen mode.
                    LogAdapter logAdapter = new LogAdapter(ctx);
                    logAdapter.setData(log, Consts.MODE_HISTORY_ALL);
                    gvHistory.setAdapter(logAdapter);
                    gvHistory.setExpanded(true);

                    // Posting runs the scroll after the grid has taken the new data, returning the
                    // view to the top.
                    gvHistory.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView)findViewById(R.id.swHistory)).fullScroll(View.FOCUS_UP);
                        }
                    });
                }

                if(message.what == Consts.HANDLER_HIDE_PROGRESS){
                    findViewById(R.id.pbProgress).setVisibility(View.GONE);
                }
            }
        };

        // mode must be set before this first refresh, or neither query branch would run.
        mode = Consts.MODE_HISTORY_DAY;
        mainHandler.obtainMessage(Consts.HANDLER_REFRESH).sendToTarget();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The pickers change dateFromC/dateFrom and dateToC/dateTo as soon as a date is set.
     * Cancelling this dialog does not undo them, and the next reload in the period mode uses them.
     */
    private void setDates(){
        final Dialog nag = new Dialog(ctx, R.style.dialog);
        nag.setCancelable(true);
        nag.setContentView(R.layout.msg_set_dates);

        // Confirm posts a refresh; dismiss only closes. The date values already chosen stay either
        // way.
        TextView btYes = (TextView)nag.findViewById(R.id.btYes);
        TextView btNo = (TextView)nag.findViewById(R.id.btNo);

        ((Button)nag.findViewById(R.id.btDateFrom)).setText(getDateString(dateFromC));
        ((Button)nag.findViewById(R.id.btDateTo)).setText(getDateString(dateToC));

        // Each picker button opens a date picker and rewrites its own label when a date is set.
        nag.findViewById(R.id.btDateFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateDialogFrom(nag);
            }
        });
        nag.findViewById(R.id.btDateTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateDialogTo(nag);
            }
        });

        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh is queued before the dialog closes and runs with the bounds the
                // pickers left.
                mainHandler.obtainMessage(Consts.HANDLER_REFRESH).sendToTarget();
                nag.cancel();
            }
        });
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nag.cancel();
            }
        });

        nag.show();
    }

    /**
     * Formats as day.month.year with two-digit day and month; Calendar months start at 0, so day 5
     * with MONTH 2 gives "05.03." followed by the year.
     */
    private String getDateString(Calendar dateCalendar){
        int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
        int month = dateCalendar.get(Calendar.MONTH);
        int year = dateCalendar.get(Calendar.YEAR);

        String dayS = ""+day;
        String monthS = ""+(month+1);

        if(dayS.length() == 1){
            dayS = "0"+dayS;
        }
        if(monthS.length() == 1){
            monthS = "0"+monthS;
        }

        return dayS+"."+monthS+"."+year;
    }

    private void dateDialogFrom(final Dialog nag) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Calendar newDate = Calendar.getInstance();
                // set(year, month, day) keeps the current time fields; the next lines replace
                // hour, minute and second. MILLISECOND keeps its current value, but the division
                // by 1000 drops it.
                newDate.set(year, monthOfYear, dayOfMonth);
                newDate.set(newDate.HOUR_OF_DAY, 0);
                newDate.set(newDate.MINUTE, 0);
                newDate.set(newDate.SECOND, 1);

                dateFromC = newDate;

                dateFrom = (int) ((newDate.getTimeInMillis() - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())) / 1000);

                ((Button)nag.findViewById(R.id.btDateFrom)).setText(getDateString(dateFromC));
            }
        }, dateFromC.get(Calendar.YEAR), dateFromC.get(Calendar.MONTH), dateFromC.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    private void dateDialogTo(final Dialog nag) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                // The end bound is pinned to 23:59:59 of the picked day, matching the initial
                // dateTo.
                newDate.set(newDate.HOUR_OF_DAY, 23);
                newDate.set(newDate.MINUTE, 59);
                newDate.set(newDate.SECOND, 59);

                dateToC = newDate;

                dateTo = (int) ((newDate.getTimeInMillis() - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())) / 1000);

                ((Button)nag.findViewById(R.id.btDateTo)).setText(getDateString(dateToC));
            }
        }, dateToC.get(Calendar.YEAR), dateToC.get(Calendar.MONTH), dateToC.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }
}
