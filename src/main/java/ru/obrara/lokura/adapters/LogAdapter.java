/*
 * Feeds a list view with log records held in a JSONArray, newest first. setData must run before
 * the list asks for its count, because getCount and getView read the array and the mode it stores.
 * getCount limits the rows to ten in MODE_HISTORY_LAST10. For each row, getView maps the position
 * back from the end of the array and inflates a fresh cell. It then fills in a thumbnail, a sent
 * marker with the comment, and the date and time taken from the record's datetime.
 */
package ru.obrara.lokura.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

import ru.obrara.lokura.R;
import ru.obrara.lokura.UtilsMain;
import ru.obrara.lokura.models.Consts;

public class LogAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Records are JSON objects with pics, isSended, comment and datetime fields; the field stays
     * null until setData runs.
     */
    private JSONArray data;
    private View view;
    /**
     * One of the Consts modes; only MODE_HISTORY_LAST10 changes the row count.
     */
    private int mode;
    int cnt;

    public LogAdapter(Context c){
        mContext = c;
    }

    public void setData(JSONArray array, int mode){
        this.data = array;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // The starting value is overwritten in both branches below.
        int ret = 10;

        // in MODE_HISTORY_LAST10 only the last 10 records are shown
        if(mode == Consts.MODE_HISTORY_LAST10){
            // With 25 records, this mode gives 10 rows; with 4 records it gives 4.
            ret = (data.length() <= 10)?data.length():10;
        }else{
            // Any other mode shows every record in the array.
            ret = data.length();
        }

        return ret;
    }

    @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * With 25 records, position 0 reads index 24 and position 9 reads index 15, so
         * MODE_HISTORY_LAST10 shows the ten latest entries.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvText;
            TextView tvDate;
            TextView tvTime;
            ImageView ivPic;
            int local_position;
            String isSended;

            // newest records first
            local_position = data.length() - 1 - position;

            // A new cell is inflated for every row; convertView is not reused.
            view = LayoutInflater.from(mContext).inflate(R.layout.cell_log, parent, false);
            tvText = (TextView)view.findViewById(R.id.tvText);
            tvDate = (TextView)view.findViewById(R.id.tvDate);
            tvTime = (TextView)view.findViewById(R.id.tvTime);
            ivPic = (ImageView)view.findViewById(R.id.ivPic);

            try{

                // An empty pics string means the record has no photo, so the image view is hidden.
                if(data.getJSONObject(local_position).getString("pics").length() > 0) {
                    String imagePath = UtilsMain.getImagePath() + "/" + data.getJSONObject(local_position).getString("pics");
                    // The thumbnail sits beside the photo with -thumb before the extension, so
                    // a.jpeg becomes a-thumb.jpeg.
                    imagePath = imagePath.replace(".jpeg", "-thumb.jpeg");

                    File file = new File(imagePath);

                    if (file.exists()) {
                        ivPic.setImageURI(Uri.fromFile(file));
                        ivPic.setVisibility(View.VISIBLE);
                    }
                }else{
                    ivPic.setVisibility(View.GONE);
                }

                // An isSended of 1 gives a leading plus and any other value a minus, so a sent
                // record reads as "+ comment".
                if(data.getJSONObject(local_position).getInt("isSended") == 1){
                    isSended = "+";
                }else{
                    isSended = "-";
                }

                tvText.setText(isSended + " " + data.getJSONObject(local_position).getString("comment"));
                // The same datetime is passed to UtilsMain.getDateFromUtc twice, once with a
                // day-month-year pattern and once with an hours-minutes pattern.
                int datetime = data.getJSONObject(local_position).getInt("datetime");
                tvDate.setText(UtilsMain.getDateFromUtc(datetime, "dd-MM-yyyy"));
                tvTime.setText(UtilsMain.getDateFromUtc(datetime, "HH:mm"));

            }catch (JSONException e){
                // When a record is malformed, the error is printed and the cell is still returned
                // with whatever fields were set before the failure.
                e.printStackTrace();
            }

            return view;
        }
    }
