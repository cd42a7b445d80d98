package ru.obrara.lokura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.obrara.lokura.models.Values;

/**
 * The phone's part in the tests: permissions, a device id, NFC, the server stand-in, and waiting
 * for the app's own threads. Each test class extends it: the server runs, and each test ends
 * with the app's threads done and its main screen closed.
 */
abstract class Phone {
    static final String DEVICE = "358240051111110";
    static final Path DATA = Paths.get("target/server-data");
    static ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        server();
    }

    @After
    public void endApp() {
        end();
    }

    /** Starts stubs/server once for the run on a free port and points lokura.server at it. */
    static void server() throws Exception {
        if (System.getProperty("lokura.server") != null) {
            return;
        }
        Files.createDirectories(DATA);
        for (File f : DATA.toFile().listFiles()) {
            f.delete();
        }
        Files.copy(Paths.get("stubs/server/data/timetable-" + DEVICE + ".json"), DATA.resolve("timetable-" + DEVICE + ".json"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/LokuraServer.java", "" + port, DATA.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.setProperty("lokura.server", "http://127.0.0.1:" + port + "/api/");
        await(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Runs the body with lokura.server pointing at a port where nothing listens. */
    static void withServerDown(Runnable body) throws Exception {
        String server = System.getProperty("lokura.server");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("lokura.server", "http://127.0.0.1:" + closed.getLocalPort() + "/api/");
        }
        try {
            body.run();
        } finally {
            System.setProperty("lokura.server", server);
        }
    }

    /** Grants MainActivity's permissions, gives the phone its id and NFC as asked, and starts it. */
    static MainActivity start(boolean nfc) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.NFC);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        // The app's statics outlive a test.
        Values.noNfcShown = false;
        Values.isSending = false;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Waits for the app's threads to finish, then closes the main screen and its upload timer. */
    static void end() {
        await(() -> !Values.isSending);
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }

    /** Polls for up to 40 s, running what the app's threads post to the main thread. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 1600 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest dialog's message. */
    static String msg() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString();
    }

    static int rows(String where) {
        Cursor c = MainActivity.db.getLogQuery(where);
        return c == null ? 0 : c.getCount();
    }

    static String uploaded() throws Exception {
        Path log = DATA.resolve("positions.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }
}
