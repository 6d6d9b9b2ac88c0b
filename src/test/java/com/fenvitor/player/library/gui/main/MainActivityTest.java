/*
 * Tests start-up and navigation of the main screen. They cover a normal start that fetches from
 * the local server and a first start offline that uses the bundled stations. They also cover a
 * later start offline that shows the no-content dialog, and a swipe that changes the station and
 * its menu. offline() sends every connection through an HTTP proxy on a closed port, and
 * restoreNetwork puts the old ProxySelector back after each test.
 */
package com.fenvitor.player.library.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.library.gui.MessageDialog;
import com.fenvitor.player.library.gui.station.MenuLinkEntry;
import com.fenvitor.player.rfa.AppHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Saved when the test object is built, before any test replaces the default.
     */
    private final ProxySelector network = ProxySelector.getDefault();

    @After
    public void restoreNetwork() {
        ProxySelector.setDefault(network);
    }

    /** The device has no network: every connection goes to a closed port. */
    private static void offline() throws IOException {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(closed);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    private static boolean fetched(String received, String path, String user) {
        // (?s) lets .* cross newlines. The request must have exactly this path followed by a
        // headers object whose Accept-User is the user; [^}]* keeps the match inside that object.
        // For example, "path":"/v1/strings","headers":{"Accept-User":"u1"} matches the path
        // /v1/strings and the user u1.
        return received.matches("(?s).*\"path\":\"" + path + "\",\"headers\":\\{[^}]*\"Accept-User\":\"" + user + "\".*");
    }

    @Test
    public void startLoadsDataFromServerAndShowsStations() throws Exception {
        AppHost.startServer();
        String user = inject(Settings.class).getUUID();
        // Reads the requests received so far, so the check below sees only those from this launch.
        AppHost.received();
        MainActivity activity = AppHost.launchWithStations();
        String received = AppHost.received();
        // Each path must have been fetched with the user's header; the path is the assert message,
        // so a failure names it.
        for (String path : new String[]{"/v1/localization", "/v1/strings", "/v1/profile/", "/v1/station/"}) {
            assertTrue(path, fetched(received, path, user));
        }
        String screen = AppHost.dump(activity.getWindow().getDecorView(), "");
        assertTrue(screen.contains("Radio Free Asia English"));
        // The bundled cache also gives the server's text, which the offline test checks.
        assertTrue(screen.contains("Select a program")); // the server's message_select_stream, not the resource's
        assertEquals(2, activity.getContentFragment().getStationsViewPager().getAdapter().getCount());
    }

    @Test
    public void firstStartOfflineShowsStationsFromBundledCache() throws Exception {
        // The network goes off before the launch, on a first run, so the stations come from the
        // cache bundled with the app.
        offline();
        MainActivity activity = AppHost.launchWithStations();
        assertEquals("rfa_english", activity.getCurrentStation());
        assertEquals(2, activity.getContentFragment().getStationsViewPager().getAdapter().getCount());
        assertTrue(AppHost.dump(activity.getWindow().getDecorView(), "").contains("Select a program"));
    }

    @Test
    public void failedLoadShowsNoContentMessage() throws Exception {
        // Marking the first run done means the bundled cache is not used, so the offline load
        // fails and the error dialog shows.
        inject(SharedPreferences.class).edit().putBoolean(MainActivity.KEY_FIRST_RUN, false).commit();
        offline();
        MainActivity activity = AppHost.launch().get();
        // Polls until the dialog is added, since the failed load reports later than the launch.
        AppHost.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null);
        MessageDialog dialog = (MessageDialog) activity.getFragmentManager().findFragmentByTag("dialog");
        TextView message = dialog.getDialog().findViewById(R.id.text_message);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.error_no_content), message.getText().toString());
    }

    @Test
    public void swipeSwitchesStationAndItsMenu() throws Exception {
        AppHost.startServer();
        MainActivity activity = AppHost.launchWithStations();
        View pager = activity.getContentFragment().getStationsViewPager();
        // Fakes a swipe to the left. The finger goes down at 80% of the width and makes ten moves
        // of 6% each, 10 ms apart, to 20%. It lifts at 110 ms, which is fast enough to page to the
        // next station.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.8f - i * 0.06f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
        AppHost.idleUntil(() -> "rfa_khmer".equals(activity.getCurrentStation()));
        // Idling lets the menu update for the new station before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = activity.findViewById(R.id.menu_context).findViewWithTag("list");
        // The menu's first entry is expected to link to rfa_khmer's page.
        assertTrue(((MenuLinkEntry) menu.getAdapter().getItem(0)).getAction().getUrl().endsWith("/page/rfa-khmer"));
    }
}
