/*
 * Lists the stored SOS phone numbers, one cell per string, each shown through
 * UtilsMain.formatStringAsPhoneNumber. setData must supply the list before getCount runs. Tapping
 * a cell's ivPic removes that number from Values.sosNumbers, saves the settings and asks the
 * SettingsActivity handler to rebuild the list.
 */
package ru.obrara.lokura.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.obrara.lokura.R;
import ru.obrara.lokura.SettingsActivity;
import ru.obrara.lokura.UtilsMain;
import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

public class PhonesAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> data;
    private View view;

    int cnt;

    public PhonesAdapter(Context c){
        mContext = c;
    }

    public void setData(ArrayList<String> data){
        this.data = data;
    }

    @Override
    public int getCount() {
        int ret;

        ret = data.size();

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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView tvText;

            view = LayoutInflater.from(mContext).inflate(R.layout.cell_phone, parent, false);
            tvText = (TextView)view.findViewById(R.id.tvText);

            tvText.setText(UtilsMain.formatStringAsPhoneNumber(data.get(position)));

            // remove the SOS number and refresh the settings screen
            view.findViewById(R.id.ivPic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing by index shifts every later number down by one, so the refresh
                    // message is needed to rebind the cells to their new positions.
                    Values.sosNumbers.remove(position);
                    Values.writeSettings();
                    SettingsActivity.mainHandler.obtainMessage(Consts.HANDLER_REFRESH_PHONES).sendToTarget();
                }
            });

            return view;
        }
    }
