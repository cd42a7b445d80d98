/*
 * Receives log records sent over NFC and saves them to the shared database. When the activity
 * resumes with an NDEF-discovered intent, it parses the first record of the first message as a
 * JSON array. Each object is written to the log inside one transaction. The outcome is reported by
 * setting msgText and posting HANDLER_REFRESH to the activity's own handler. The up arrow in the
 * action bar closes the screen.
 */
package ru.obrara.lokura.connection;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;

import ru.obrara.lokura.MainActivity;
import ru.obrara.lokura.R;
import ru.obrara.lokura.UtilsMain;
import ru.obrara.lokura.models.Consts;

public class ReciveNfcHistoryActivity extends AppCompatActivity {
    private Activity ctx;
    private String msgText = "";

    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate and setContentView, so whatever it sets is in place
        // before the layout is inflated.
        UtilsMain.changeLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recive_nfc_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ctx = this;

        // HANDLER_REFRESH copies msgText into tvMsg, so msgText must be set before the message is
        // sent.
        mainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case Consts.HANDLER_REFRESH:
                        ((TextView)findViewById(R.id.tvMsg)).setText(msgText);
                        break;
                }
            }
        };
    }


    @Override
    protected void onResume() {
        super.onResume();
        // getIntent keeps returning the starting intent unless it is replaced, so the import runs
        // again on each resume.
        Intent intent = getIntent();
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMessages =
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage message = (NdefMessage) rawMessages[0]; // only the first message is read
            try{
                // The payload bytes are decoded with the platform default charset. Each array
                // element must carry imei, bypass_id, markers_id, key, comment and datetime.
                JSONArray recive = new JSONArray(new String(message.getRecords()[0].getPayload()));
                MainActivity.db.startTransaction();

                for(int i = 0; i < recive.length(); i++) {
                    // Imported rows get an empty pics and an isSended of 0. addToLog replaces any
                    // row with the same imei, bypass_id and datetime, so receiving the same
                    // payload twice keeps one copy of each record.
                    MainActivity.db.addToLog(recive.getJSONObject(i).getString("imei"),
                            recive.getJSONObject(i).getString("bypass_id"),
                            recive.getJSONObject(i).getString("markers_id"),
                            recive.getJSONObject(i).getString("key"),
                            recive.getJSONObject(i).getString("comment"),
                            "",
                            0,
                            recive.getJSONObject(i).getInt("datetime"));
                }

                // Marked successful only after every element is written, so a failure partway
                // through keeps none of them.
                MainActivity.db.setTransactionSuccessful();
                MainActivity.db.endTransaction();

                msgText = getString(R.string.recived);
                mainHandler.obtainMessage(Consts.HANDLER_REFRESH).sendToTarget();
            }catch (Exception e){
                // Bad JSON, a missing field or an empty message all end here and show errorDecode;
                // an open transaction ends unsuccessful, so none of the payload's rows are kept.
                e.printStackTrace();
                if (MainActivity.db.inTransaction()) {
                    MainActivity.db.endTransaction();
                }
                msgText = getString(R.string.errorDecode);
                mainHandler.obtainMessage(Consts.HANDLER_REFRESH).sendToTarget();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
