package com.fenvitor.player.rfa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.player.MediaPlayerService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host for tests and the start: the content server stand-in (stubs/server) on the port that cfg_server_baseurl names,
 * the app started from its launch intent, and waiting on the main looper.
 */
public final class AppHost {
    /**
     * Must equal the port in cfg_server_baseurl, or the app asks another address.
     */
    public static final int PORT = 18080;
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static Process server;
    /** The player service that the host created for the last launch. */
    public static MediaPlayerService service;

    private AppHost() {
    }

    /** Starts the content server stand-in once for this JVM (or uses one already running). */
    public static synchronized void startServer() throws IOException {
        // A server already answering on the port, from an earlier run or another JVM, is used as
        // it is.
        if (server != null || get("received") != null) return;
        // Runs the server's single source file with the java launcher, relative to the working
        // directory.
        server = new ProcessBuilder("java", "stubs/server/ContentServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        // The server process ends with the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("ContentServer ready")) ;
        // The output ended before the ready line, so the process exited.
        if (line == null) throw new IOException("content server stand-in did not start");
        // Keeps draining the output so a full pipe cannot stall the server.
        new Thread(() -> { try { while (out.readLine() != null) ; } catch (IOException ignored) { } }).start();
    }

    /** What the server received since the last call (a JSON list), then forgets it. */
    public static String received() {
        return get("received?clear");
    }

    /** Waits, running the main looper, until the server has received a request on this path whose record holds these texts; returns it. */
    public static JSONObject awaitRequest(String path, String... texts) {
        JSONObject[] found = new JSONObject[1];
        idleUntil(() -> {
            try {
                // Each poll clears what the server received, so records not matched here are lost
                // to later calls.
                JSONArray all = new JSONArray(received());
                for (int i = 0; i < all.length() && found[0] == null; i++) {
                    // Escaped slashes are undone so that texts holding paths match.
                    String text = all.getJSONObject(i).toString().replace("\\/", "/");
                    if (path.equals(all.getJSONObject(i).getString("path")) && Arrays.stream(texts).allMatch(text::contains))
                        found[0] = all.getJSONObject(i);
                }
            } catch (JSONException | NullPointerException e) {
                // Malformed JSON, or null when the server does not answer, ends the wait at once.
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** GET on the stand-in server; null when it does not answer. */
    public static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            // A short connect timeout keeps the probe in startServer quick when nothing listens.
            c.setConnectTimeout(500);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds (background threads post to it). */
    public static void idleUntil(BooleanSupplier condition) {
        // The same 30 s limit for every wait.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper clock moves 20 ms a round and the thread sleeps 20 ms, so both clocks
            // keep pace and delayed posts fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so one that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the app as the launcher does, from its launch intent; the host creates the player service. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class);
        // The service exists here but has not been created.
        service = controller.get();
        // the binder is handed out before create idles the main looper, so that no bind gets a null one
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        controller.create();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the app and waits until the station pager shows its stations. */
    public static MainActivity launchWithStations() {
        MainActivity activity = launch().get();
        // Both the current station and its stream list must be there.
        idleUntil(() -> activity.getCurrentStation() != null
                && activity.getWindow().getDecorView().findViewWithTag("list_streams") != null);
        return activity;
    }

    /** Starts the app on the English station and opens the iReport dialog from its menu drawer. */
    public static MainActivity launchWithIReport() throws IOException {
        startServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_played_station_id", "rfa_english").commit();
        MainActivity main = launchWithStations();
        tapMenuLink(main, "iReport");
        idleUntil(() -> main.getFragmentManager().findFragmentByTag("ireportDialog") != null);
        return main;
    }

    /** Opens the current station's menu drawer and taps its row with this name; returns the row. */
    public static View tapMenuLink(MainActivity activity, String name) {
        activity.openContextMenu();
        // Only rows currently laid out are searched.
        ListView list = activity.findViewById(R.id.menu_context).findViewWithTag("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.view_link);
            if (((TextView) row.findViewById(R.id.text_name)).getText().toString().equals(name)) {
                row.performClick();
                return row;
            }
        }
        throw new AssertionError("no menu row " + name);
    }

    /** The view tree with the texts, one view a line. */
    public static String dump(View view, String indent) {
        // One line per view, each level indented two more spaces; tags that are not strings are
        // left out.
        StringBuilder s = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getTag() instanceof String) s.append(" tag=").append(view.getTag());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            s.append(" \"").append(((TextView) view).getText()).append('"');
        if (view.getVisibility() != View.VISIBLE) s.append(" (hidden)");
        s.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
        return s.toString();
    }
}
