/*
 * Lets the user take one photo with a camera app, preview it, delete it or save it with a typed
 * description. takePhoto picks a time-stamped JPEG path, stores its name in the shared
 * Values.mPhotoName and starts the camera, which writes the image to that path. onActivityResult
 * then shows the photo and the Save button, or removes the file if the camera was cancelled.
 * Saving derives a thumbnail and a smaller copy from the file, adds a log entry with the
 * description and file name, sends the log, closes the screen and shows a confirmation dialog.
 * Other classes reach the screen through the static mainHandler and isActive.
 */
package ru.obrara.lokura;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.obrara.lokura.models.Consts;
import ru.obrara.lokura.models.Values;

public class AddPhotoActivity extends AppCompatActivity {
    /**
     * Other classes post to this handler: HANDLER_FINISH closes the screen, and
     * HANDLER_SHOW_PROGRESS/HANDLER_HIDE_PROGRESS show or hide the spinner.
     */
    public static Handler mainHandler;
    /**
     * True from onCreate until onDestroy, so other code can check whether this screen currently
     * exists.
     */
    public static boolean isActive;

    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtilsMain.changeLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_photo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = this;
        isActive = true;

        // Save stays hidden until onActivityResult receives a finished photo.
        findViewById(R.id.btSave).setVisibility(View.GONE);

        findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.btSave).setVisibility(View.GONE);

                // Both derived images are built from the file named in Values.mPhotoName; the
                // thumbnail call passes 100 and 100.
                UtilsMain.createThumb(UtilsMain.getImagePath() + "/" + Values.mPhotoName, 100, 100);
                UtilsMain.createSmaller(UtilsMain.getImagePath() + "/" + Values.mPhotoName);

                // The entry carries the typed description and the photo file name, with the fixed
                // values "0", "" and 0 in the other places.
                UtilsData.addToLog(Values.imei, Values.bypass_id, "0", "", ((EditText)findViewById(R.id.etDescription)).getText().toString(), Values.mPhotoName, 0);
                UtilsData.sendLog();

                // The dialog in showMsg is built on MainActivity.ctx, not on this activity, so it
                // is shown after this screen has been asked to finish.
                finish();

                showMsg();
            }
        });

        findViewById(R.id.ivMakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        findViewById(R.id.ivDelPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is removed only when a name is set and the file exists; after that the
                // name is cleared and the screen returns to its no-photo state.
                if(Values.mPhotoName != null && Values.mPhotoName.length() > 0){
                    File file = new File(UtilsMain.getImagePath() + "/" + Values.mPhotoName);
                    if(file.exists()){
                        file.delete();
                    }
                }
                Values.mPhotoName = null;

                findViewById(R.id.btSave).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.ivPic)).setImageBitmap(null);
                findViewById(R.id.ivMakePhoto).setVisibility(View.VISIBLE);
                findViewById(R.id.ivDelPhoto).setVisibility(View.GONE);
            }
        });

        UtilsMain.hideKeyboard(this);

        // Each what value is tested on its own, and any other value is ignored. Every onCreate
        // replaces the static field, so messages reach the newest instance.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if(message.what == Consts.HANDLER_FINISH){
                    finish();
                }

                if(message.what == Consts.HANDLER_SHOW_PROGRESS){
                    findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
                }
                if(message.what == Consts.HANDLER_HIDE_PROGRESS){
                    findViewById(R.id.pbProgress).setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Runs only if some app can handle the capture intent. REQUEST_IMAGE_CAPTURE must match the
     * checks in onActivityResult.
     */
    private void takePhoto(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // createJpegFile sets Values.mPhotoName before the camera starts, so onActivityResult
            // can find the file by that name on success or cancel.
            File photoFile = createJpegFile();

            if (photoFile != null) {
                // With EXTRA_OUTPUT set, the camera writes the full image into this file, which is
                // why onActivityResult reads the file rather than the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, Consts.REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createJpegFile(){
        // Only a path is built here; the camera app creates the file. Names have one-second
        // resolution.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        String imageFileName = timeStamp + ".jpeg";

        File newPath = new File(UtilsMain.getImagePath());
        if(!newPath.exists()){newPath.mkdirs();}

        File image = new File(UtilsMain.getImagePath(), imageFileName);

        Values.mPhotoName = image.getName();

        return image;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On cancel, any file the camera left at the chosen path is deleted, while
        // Values.mPhotoName keeps its value.
        if ((resultCode == RESULT_CANCELED) & (requestCode == Consts.REQUEST_IMAGE_CAPTURE)) {
            if(Values.mPhotoName != null && Values.mPhotoName.length() > 0){
                File file = new File(UtilsMain.getImagePath() + "/" + Values.mPhotoName);
                if(file.exists()){
                    file.delete();
                }
            }
        }
        if ((resultCode == RESULT_OK) & (requestCode == Consts.REQUEST_IMAGE_CAPTURE)) {
            // BitmapFactory.decodeFile returns null if it cannot decode the file, which leaves the
            // preview empty.
            Bitmap bitmap = BitmapFactory.decodeFile(UtilsMain.getImagePath() + "/" + Values.mPhotoName);
            ((ImageView)findViewById(R.id.ivPic)).setImageBitmap(bitmap);
            findViewById(R.id.btSave).setVisibility(View.VISIBLE);
            // A failure here is printed and does not stop the visibility changes that follow.
            try {
                ((ImageView)findViewById(R.id.ivPic)).setClipToOutline(true);
            }catch (Exception e){
                e.printStackTrace();
            }
            findViewById(R.id.ivMakePhoto).setVisibility(View.GONE);
            findViewById(R.id.ivDelPhoto).setVisibility(View.VISIBLE);
        }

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

    @Override
    public void onDestroy(){
        super.onDestroy();
        isActive = false;
    }

    private void showMsg(){
        // The dialog closes on its button or, being cancelable, on back or an outside tap.
        final Dialog nag = new Dialog(MainActivity.ctx, R.style.dialog);
        nag.setCancelable(true);
        nag.setContentView(R.layout.msg_added);

        final TextView btYes = (TextView)nag.findViewById(R.id.btYes);
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nag.cancel();
            }
        });

        nag.show();
    }
}
