/*
 * Tests the push path of the app. One test checks that at start-up the app registers its GCM id
 * with the server under a path that ends with the id. The other sends a broadcast shaped like a
 * GCM delivery and opens the notification the app posts. It then hands the started intent to the
 * running activity and checks that the push dialog shows the message text.
 */
package com.fenvitor.player.library.data.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.PushNotificationDialog;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.rfa.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Test
    public void registersTheGcmIdWithTheServer() throws Exception {
        AppHost.startServer();
        AppHost.received();
        MainActivity activity = AppHost.launchWithStations();
        // The id is the one the app stored in its "gcm" preferences under registration_id; the
        // request path must end with exactly that id.
        String gcmId = activity.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("registration_id", null);
        assertTrue(AppHost.received().contains("\"path\":\"/v1/profile/register/androidPushId/" + gcmId + "\""));
    }

    /** A push from GCM posts a notification; opening it shows the push dialog with the text in the running app. */
    @Test
    public void aReceivedPushEndsInThePushDialog() throws Exception {
        AppHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The saved station makes the app open on rfa_english rather than asking for one.
        RoboGuice.getInjector(app).getInstance(SharedPreferences.class)
                .edit().putString("last_played_station_id", "rfa_english").commit();
        // This launch does not wait for the stations, unlike launchWithStations.
        ActivityController<MainActivity> main = AppHost.launch();

        // The category has to be the app's package for its receiver to get the broadcast; the
        // "message" extra becomes the dialog's text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Typhoon warning for the coast"));
        // Running the main looper delivers the broadcast, so the notification is posted before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read, so this assumes the push posted exactly one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Sending the content intent starts an activity, which Robolectric records rather than
        // runs.
        notification.contentIntent.send();
        // newIntent passes the recorded intent to the activity that is already running, as
        // bringing the app to the front would.
        main.newIntent(shadowOf(app).getNextStartedActivity());
        // Idling lets the dialog's fragment transaction commit, so the lookup by tag finds it.
        shadowOf(Looper.getMainLooper()).idle();

        PushNotificationDialog dialog = (PushNotificationDialog) main.get().getFragmentManager().findFragmentByTag("dialog_push");
        TextView text = dialog.getView().findViewById(R.id.text_message);
        assertEquals("Typhoon warning for the coast", text.getText().toString());
    }
}
