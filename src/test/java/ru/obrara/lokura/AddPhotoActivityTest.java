/*
 * Drives the photo screen end to end with real bitmap encoding. The main screen starts a round and
 * opens the photo screen, and takePhoto answers its camera request with a 2400x1600 JPEG. The test
 * then checks deleting a photo, saving with a description, the shrunk photo and its thumbnail, the
 * log row, the confirmation and the upload. MediaScanner is registered under MediaStore.AUTHORITY
 * before anything asks it. size reads a file's dimensions. Extending Phone means the local server
 * is up and the main screen is closed afterwards.
 */
package ru.obrara.lokura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.obrara.lokura.models.Values;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPhotoActivityTest extends Phone {

    @Test
    public void anIncidentPhotoIsRetakenSavedShrunkLoggedAndUploaded() throws Exception {
        MainActivity main = Phone.start(true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Without a resolver for ACTION_IMAGE_CAPTURE the photo screen would find no activity to
        // take the picture; the package and class names only need to resolve.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        main.findViewById(R.id.llStart).performClick();
        main.findViewById(R.id.llPhoto).performClick();
        // Starting a round also launches the splash, so that intent is taken off the queue first
        // and the next one is the photo screen's.
        shadowOf(main).getNextStartedActivity(); // the splash
        // The photo screen is built from the exact intent the main screen started, so it gets
        // whatever extras llPhoto put in it.
        AddPhotoActivity a = Robolectric.buildActivity(AddPhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        File first = takePhoto(a);
        // Deleting must remove the file on disk and put the screen back to its before-capture
        // state: camera button visible, save button gone.
        a.findViewById(R.id.ivDelPhoto).performClick();
        assertFalse(first.exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivMakePhoto).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btSave).getVisibility());

        File photo = takePhoto(a);
        assertNotNull(((ImageView) a.findViewById(R.id.ivPic)).getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivDelPhoto).getVisibility());
        ((EditText) a.findViewById(R.id.etDescription)).setText("broken window");
        a.findViewById(R.id.btSave).performClick();

        assertTrue(a.isFinishing());
        // The thumbnail sits beside the photo, named by replacing .jpeg with -thumb.jpeg, and is
        // expected at a fixed 100x100 whatever the photo's ratio.
        assertEquals("100x100", size(new File(photo.getPath().replace(".jpeg", "-thumb.jpeg"))));
        // The photo itself is expected rewritten in place at half size, 2400x1600 to 1200x800,
        // keeping the 3:2 ratio.
        assertEquals("1200x800", size(photo));
        // Exactly one log row must hold the typed comment, with the photo's bare file name as its
        // whole pics value.
        assertEquals(1, Phone.rows("WHERE comment = 'broken window' AND pics = '" + photo.getName() + "'"));
        assertEquals(main.getString(R.string.added), Phone.msg());
        // The upload runs off the main thread, so await polls until no row is left unsent. The
        // server's positions.log must then show the comment and the file name, separated by a tab.
        Phone.await(() -> Phone.rows("WHERE isSended = 0") == 0);
        assertTrue(Phone.uploaded().contains("broken window\t" + photo.getName()));
        // The server stores the uploaded picture by name, and it must be the shrunk 1200x800 file,
        // so the shrink has to finish before the upload reads it.
        assertEquals("1200x800", size(Phone.DATA.resolve(photo.getName()).toFile()));
    }

    /** Plays the camera app: writes a 2400x1600 picture where it was asked to and returns OK. */
    private static File takePhoto(AddPhotoActivity a) throws Exception {
        a.findViewById(R.id.ivMakePhoto).performClick();
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT is where the app wants the picture, and it must sit directly in
        // Values.storageDir, the folder UtilsMain.getImagePath returns.
        File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(Values.storageDir, file.getParentFile());
        Bitmap picture = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only a RESULT_OK answer swaps the camera button for the save button, which the next two
        // checks confirm.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btSave).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ivMakePhoto).getVisibility());
        return file;
    }

    /** The phone's media scanner, which Android asks about a file:// capture target: it keeps it. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations go unused here and return null or zero.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String size(File file) {
        // With inJustDecodeBounds set, only the bounds are read and no pixels are allocated. For a
        // missing or unreadable file the Android docs give -1 for both, so the result reads -1x-1.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }
}
