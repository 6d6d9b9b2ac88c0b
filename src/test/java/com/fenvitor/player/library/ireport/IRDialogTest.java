/*
 * Tests the iReport dialog from end to end under Robolectric. Each test registers
 * MediaStoreStandIn under the media store authority, launches the app with the dialog open, and
 * fills its fields by tag. A camera capture is played out by writing a JPEG to the output Uri that
 * the app's chooser asked for, then handing back a result. The first test checks that an empty
 * report is refused and that a full one is posted as four multipart parts before the dialog
 * closes. The second checks camera answers that carry no Uri, and that a failed upload keeps the
 * report for a retry.
 */
package com.fenvitor.player.library.ireport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.ServerApi;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.rfa.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

/** iReport (the station menu's ireport:// link), uploaded to the server's v1/picture/{station}. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IRDialogTest {

    /** The phone's media store as far as the platform calls it for a camera's output file (the scan answers the file's own Uri). */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded; the query, insert, delete and update
         * methods below answer null or 0, so the app gets no rows or changes from this provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set by openIReport and read by takeWithCamera and the tests, so openIReport has to run
     * first.
     */
    private MainActivity main;
    private View view;

    private void openIReport() throws Exception {
        // Registered before the launch, so the provider is in place for any media store call the
        // app makes from its start.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        main = AppHost.launchWithIReport();
        // Assumes the dialog fragment is already attached under this tag when launchWithIReport
        // returns; otherwise getView throws a NullPointerException.
        DialogFragment ireport = (DialogFragment) main.getFragmentManager().findFragmentByTag("ireportDialog");
        view = ireport.getView();
    }

    /** Taps the button; the camera (offered by its chooser) writes a file where it was asked to and answers with this intent. */
    private void takeWithCamera(String button, Intent answer) throws Exception {
        view.findViewWithTag(button).performClick();
        // The tap is expected to start a chooser for a result; the camera intent is the first of
        // its EXTRA_INITIAL_INTENTS, and its EXTRA_OUTPUT names the file the app will read.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // A blank 640 by 480 bitmap, compressed as JPEG at quality 90, gives a non-empty file,
            // which the upload's size check depends on.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is matched to the chooser intent so that the app pairs it with its pending
        // request; answer may be null or empty.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void reportWithPhotoIsUploadedAndAnEmptyOneRefused() throws Exception {
        openIReport();

        // nothing written, nothing attached: the send button does nothing
        Dialog shown = ShadowDialog.getLatestDialog();
        // Comparing the latest dialog before and after the tap catches any dialog a send would
        // have opened.
        view.findViewWithTag("send_btn").performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());

        ((TextView) view.findViewWithTag("user_text")).setText("Flooding on our street");
        ((TextView) view.findViewWithTag("user_email")).setText("listener@example.com");
        ((TextView) view.findViewWithTag("user_phone")).setText("+85512345678");
        // a photo: the camera answers without data
        takeWithCamera("photo_btn", null);
        // The photo is attached asynchronously; the delete button becoming visible marks it as
        // attached.
        AppHost.idleUntil(() -> view.findViewWithTag("delete_btn").getVisibility() == View.VISIBLE);

        view.findViewWithTag("send_btn").performClick();
        // Waits for a request to the station's picture path that contains the message text, and
        // reads its parts from the returned JSON.
        JSONArray parts = AppHost.awaitRequest("/v1/picture/rfa_english", "Flooding on our street").getJSONArray("parts");
        // The parts come in order: message, email, phone, then the file.
        assertEquals(4, parts.length());
        assertPart(parts.getJSONObject(0), "message", "Flooding on our street");
        assertPart(parts.getJSONObject(1), "email", "listener@example.com");
        assertPart(parts.getJSONObject(2), "phone", "+85512345678");
        assertEquals("file", parts.getJSONObject(3).getString("name"));
        assertEquals("ir-upload.jpg", parts.getJSONObject(3).getString("filename"));
        assertTrue(parts.getJSONObject(3).getInt("size") > 0);
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        // The report's fragment is removed once the upload has succeeded.
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("ireportDialog") == null);
    }

    @Test
    public void cameraAnswerWithoutUriIsTakenAndAFailedUploadKeepsTheReport() throws Exception {
        openIReport();
        // cameras that answer with an empty intent: the file they were asked to write is taken
        takeWithCamera("capture_video", new Intent());
        // Deleting the video leaves only the photo to be sent.
        assertEquals(View.VISIBLE, view.findViewWithTag("capture_video_delete").getVisibility());
        view.findViewWithTag("capture_video_delete").performClick();
        ((TextView) view.findViewWithTag("user_text")).setText("Road closed by the river");
        takeWithCamera("photo_btn", new Intent());
        AppHost.idleUntil(() -> view.findViewWithTag("delete_btn").getVisibility() == View.VISIBLE);

        // the server cannot be reached: the report stays for the next try
        ServerApi api = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ServerApi.class);
        // The base URL is read with reflection so that it can be put back after the failed send.
        String base = ReflectionHelpers.getField(api, "baseURL");
        // Port 0 binds any free port; closing the socket at the end of the try leaves that port
        // with no listener, so the next send's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ReflectionHelpers.setField(api, "baseURL", "http://localhost:" + closed.getLocalPort() + "/");
        }
        view.findViewWithTag("send_btn").performClick();
        AppHost.idleUntil(() -> main.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The photo is still attached after the failure.
        assertEquals(View.VISIBLE, view.findViewWithTag("delete_btn").getVisibility());
        ReflectionHelpers.setField(api, "baseURL", base);
        view.findViewWithTag("send_btn").performClick();
        // The retry succeeds with the same text and file name, which shows the report was kept.
        AppHost.awaitRequest("/v1/picture/rfa_english", "Road closed by the river", "ir-upload.jpg");
    }

    /**
     * Checks one form part's name and its value.
     */
    private static void assertPart(JSONObject part, String name, String value) throws Exception {
        assertEquals(name, part.getString("name"));
        assertEquals(value, part.getString("value"));
    }
}
