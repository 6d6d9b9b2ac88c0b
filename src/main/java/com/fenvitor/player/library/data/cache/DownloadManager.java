/*
 * Fetches URLs over HttpURLConnection in two ways. downloadUrlToFile, which CacheItem calls,
 * blocks the caller and writes the response straight to a file; downloadUrlToFileAsync runs the
 * transfer in a RoboAsyncTask and reports progress, success, failure or cancel to
 * DownloadTaskListeners grouped by URL. listenersMap is the state shared by the task and these
 * notifications; it is touched only in synchronized methods, and an entry lasts from registration
 * until the first final event for that URL. Only the blocking path sends app, user and language
 * headers and sets timeouts.
 */
package com.fenvitor.player.library.data.cache;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.media.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.util.RoboAsyncTask;

@Singleton
public class DownloadManager {

    private static final String TAG = "DownloadManager";
    private static final int TIMEOUT = 10000; // 10 seconds
    @Inject private Context context; // android context
    @Inject private Settings settings; // app settings
    /**
     * Set in initialize() on the main looper; downloadUrlToFileAsync posts progress through it, so
     * injection has to have run first.
     */
    private Handler handler;
    /**
     * Maps a URL to every listener waiting on it; a final event notifies the whole list and then
     * removes it.
     */
    private Map<String, List<DownloadTaskListener>> listenersMap = new HashMap<>();

    @Inject
    private void initialize() {
        this.handler = new Handler(context.getMainLooper());
    }
    
    // blocking download of a url into a file
    public void downloadUrlToFile(String src, String destination) throws Exception {
        this.getURL(src, destination);// grab the file
    }

    /**
     * Each call starts its own task, even for a URL that is already downloading; the first task to
     * end delivers its result to every listener registered for that URL.
     */
    public void downloadUrlToFileAsync(final String url, final String local, final DownloadTaskListener listener) {
        Log.d(TAG, "downloadUrlToFileAsync url=" + url + " file=" + local);

        addDownloadListenr(url, listener);

        new RoboAsyncTask<String>(context) {
            @Override
            public String call() throws Exception {

                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;

                try {

                    // start connection first, asynchronously
                    URL downloadUrl = new URL(url);
                    connection = (HttpURLConnection) downloadUrl.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new Exception("html error code="+connection.getResponseCode() + " message="+connection.getResponseMessage());

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(local);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Stops at end of stream or once this call's listener sets cancelDownload.
                    // Progress is a percentage, for example 2048 of 8192 bytes sends 25, and it is
                    // skipped when the server gave no length.
                    while ((count = input.read(data)) != -1 && !listener.cancelDownload) {
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            sendProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    // A cancel closes and deletes the partial file and notifies cancel. The task
                    // still returns local, but onSuccess then finds no listeners because
                    // sendDownloadCancel has already removed the entry.
                    if (listener.cancelDownload) {
                        output.close();
                        try {
                            File file = new File(local);
                            file.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        sendDownloadCancel(url);
                    }

                } catch (Exception e) {
                    // no partial file stays at the cache path
                    if (output != null)
                        new File(local).delete();
                    // Rethrowing sends the error to onException, which notifies failure to every
                    // listener.
                    throw e;
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
                return local;
            }

            @Override
            protected void onSuccess(String result) throws Exception {
                sendDownloadSuccess(url, result);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.w(TAG, "downloadException", e);
                sendDownloadFailed(url, e);
            }

            // Posting through the main-looper handler makes onDownloadProgress run on the main
            // thread rather than on the task's thread.
            private void sendProgress(final int progress) {
                DownloadManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendDownloadProgress(url, progress);
                    }
                });
            }
        }.execute();
    }


    /**
     * Notifies every listener for the URL, then drops the entry, so isURLDownloading returns false
     * and later events for that URL reach no one.
     */
    private synchronized void sendDownloadSuccess(String url, String localFile) {
        List<DownloadTaskListener> listeners = listenersMap.get(url);

        if (listeners != null) {
            for (DownloadTaskListener listener : listeners) {
                listener.onDownloadSuccess(localFile);
            }
            listenersMap.remove(url);
        }
    }

    private synchronized void sendDownloadFailed(String url, Exception e) {
        List<DownloadTaskListener> listeners = listenersMap.get(url);

        if (listeners != null) {
            for (DownloadTaskListener listener : listeners) {
                listener.onDownloadFailed(e);
            }
            listenersMap.remove(url);
        }
    }

    private synchronized void sendDownloadCancel(String url) {
        List<DownloadTaskListener> listeners = listenersMap.get(url);

        if (listeners != null) {
            for (DownloadTaskListener listener : listeners) {
                listener.onDownloadCancel();
            }
            listenersMap.remove(url);
        }
    }

    /**
     * Unlike the final events, progress keeps the entry, so listeners go on receiving updates.
     */
    private synchronized void sendDownloadProgress(String url, int progress) {
        List<DownloadTaskListener> listeners = listenersMap.get(url);
        if (listeners != null) {
            for (DownloadTaskListener listener : listeners) {
                listener.onDownloadProgress(progress);
            }
        }
    }

    /**
     * Creates the list on the first registration for a URL and appends after that; a listener
     * added twice is notified twice.
     */
    private synchronized void addDownloadListenr(String url, DownloadTaskListener listener) {
        List<DownloadTaskListener> listeners = listenersMap.get(url);
        if (listeners == null) {
            listeners = new LinkedList<>();
            listenersMap.put(url, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Unlike the async path, this does not check the status code itself; on an HTTP error response
     * getInputStream throws before the destination file is opened.
     */
    private void getURL(String src, String destination) throws Exception {
        URL url = new URL(src);
        Log.e(TAG, "connection(" + src + ")");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // add the app, user and language headers
        connection.setRequestProperty("Accept-App", context.getString(R.string.cfg_app_name));
        connection.setRequestProperty("Accept-User", settings.getUUID());
        connection.setRequestProperty("Accept-Lang", settings.getLanguage());

        connection.setDoInput(true);
        // Both the default and the per-connection cache flags are cleared, so the HTTP response
        // cache is not consulted.
        connection.setDefaultUseCaches(false);// default is true
        connection.setUseCaches(false);

        // set timeouts to 10 seconds
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        connection.connect();// do network connect

        // get data
        InputStream input = connection.getInputStream();

        // print out information, for debug purposes
        Log.e(TAG, "modified(" + src + "):" + connection.getIfModifiedSince());
        try {
            streamToFile(input, destination); // this is blocking synchronous mode -- call on a different thread
        } finally {
            connection.disconnect();
        }
        Log.d(TAG, src + " saved to " + destination);
    }

    /**
     * Reads exactly size bytes, looping because read may return fewer than requested. A short
     * stream fails: size 10 with only 6 bytes available throws "Expected 10 bytes, read 6 bytes".
     */
    private static byte[] streamToBytes(InputStream in, int size) throws IOException {
        byte[] bytes = new byte[size];
        int done = 0;
        while (done < size) {
            int n = in.read(bytes, done, size - done);
            if (n == -1) {
                break;
            }
            done += n;
        }
        if (done != size) {
            throw new IOException("Expected " + size + " bytes, read "
                    + done + " bytes");
        }
        return bytes;
    }

    /**
     * Opening the FileOutputStream truncates any earlier file at this path, so after an
     * IOException the destination is deleted rather than left holding part of the new data.
     */
    private static void streamToFile(InputStream in, String destFileName) throws IOException {
        OutputStream out = new FileOutputStream(new File(destFileName));
        try {
            byte[] buf = new byte[1024]; // content buffer
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // no partial file stays at the cache path
            new File(destFileName).delete();
            throw e;
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * True from addDownloadListenr until the first success, failure or cancel for the URL; the
     * blocking downloadUrlToFile path never changes it.
     */
    public synchronized boolean isURLDownloading(String url) {
        return listenersMap.get(url) != null;
    }
}
