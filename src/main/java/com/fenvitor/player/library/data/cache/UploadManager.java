/*
 * Sends a report as a multipart HTTP POST and reports whether the server answered 200.
 * postiReportData builds the body from whichever of message, email, phone and image path are
 * non-null. It adds app-name, device-UUID and language headers taken from resources and Settings,
 * then executes the request on the calling thread and blocks until the response has been read.
 */
package com.fenvitor.player.library.data.cache;

import android.content.Context;
import android.util.Log;

import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.media.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Handles upload tasks (ireport, ..)
 * 
 */
@Singleton
public class UploadManager
{
   private static final String TAG = "UploadManager";
   @Inject
   private Context        context;
   @Inject
   private Settings       settings;

   public boolean postiReportData(final String url,
                                  final String message,
                                  final String email,
                                  final String phone,
                                  final String imageFilePath)
   {
      boolean result = false;
      Log.d(TAG, "postiReportData " + message + " " + email + " " + phone);
      // A new client is created for each call, and its connection manager is shut down in the
      // finally block whether the post succeeds or throws.
      final HttpClient httpClient = new DefaultHttpClient();
      final HttpPost httpPost = new HttpPost(url);

      try
      {
         final MultipartEntity multiEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
         // Each part is added only when its value is non-null, so a call with only a message sends
         // a single part.
         if(message != null) {
            multiEntity.addPart("message", new StringBody(message));
         }
         if(email != null) {
            multiEntity.addPart("email", new StringBody(email));
         }
         if(phone != null) {
            multiEntity.addPart("phone", new StringBody(phone));
         }
         if(imageFilePath != null) {
            multiEntity.addPart("file", new FileBody(new File(imageFilePath)));
         }

         httpPost.setHeader("Accept-App", context.getString(R.string.cfg_app_name));
         httpPost.addHeader("Accept-User", settings.getUUID());
         httpPost.addHeader("Accept-Lang", settings.getLanguage());
         httpPost.setEntity(multiEntity);

         final HttpResponse response = httpClient.execute(httpPost);
         // The body is read in full for the log even when the status is not OK.
         final String responseStr = EntityUtils.toString(response.getEntity());
         Log.d(TAG, "Http post returns: code:" + response.getStatusLine().getStatusCode() + " reason:"
               + response.getStatusLine().getReasonPhrase() + " " + responseStr);
         // Any other status, such as 201 or 500, leaves the result false.
         if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
         {
            result = true;
         }
      }
      catch(IOException e)
      {
         // I/O failures, including errors while building a body part, make the method return
         // false; other exceptions are not caught here.
         e.printStackTrace();
      }
      finally
      {
         httpClient.getConnectionManager().shutdown();
      }
      return result;
   }

}
