/*
 * Checks that the app records a splash event at start-up and posts it to v1/stats with the user's
 * UUID once the stations load.
 */
package com.fenvitor.player.library.data.manager;

import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.rfa.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {

    @Test
    public void appSendsItsRecordedEventsToServer() throws Exception {
        AppHost.startServer();
        String user = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Settings.class).getUUID();
        // Reads the requests received so far, so those from before this launch are set aside.
        AppHost.received();
        AppHost.launch(); // records the splash view, then sends the records when the stations load
        // The results are added up because each received() call returns only the newer requests,
        // and the post can come in across several polls.
        StringBuilder received = new StringBuilder();
        AppHost.idleUntil(() -> {
            received.append(AppHost.received());
            // Splitting on {"method": separates the requests; the body is JSON inside a string, so
            // its quotes show up as \".
            for (String request : received.toString().split("\\{\"method\":")) {
                if (request.contains("\"POST\",\"path\":\"/v1/stats\"") && request.contains("\\\"userId\\\":\\\"" + user + "\\\"")
                        && request.contains("\\\"name\\\":\\\"splash\\\"")) return true;
            }
            return false;
        });
    }
}
