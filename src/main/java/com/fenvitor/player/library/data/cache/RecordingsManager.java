/*
 * Tracks recordings kept on the device and runs their downloads one at a time. Per-recording state
 * lives in SharedPreferences: the creation time of the downloaded copy, keyed by the stream URL at
 * the current quality, and an opened flag, keyed by recording id. Downloads go through a FIFO
 * queue of URLs plus a map from each URL to its cache item and listener. The head of the queue is
 * the one handed to DownloadManager, and onDownloadFinished must be called when it ends so the
 * next one starts.
 */
package com.fenvitor.player.library.data.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Recording;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

@Singleton
public class RecordingsManager
{

    private static final String TAG = RecordingsManager.class.getSimpleName();

    private static final String KEY_TIMESTAMP = "recording_timestamp_";

    private static final String KEY_OPENED = "recording_opened_";

    @Inject
    private SharedPreferences preferences;

    @Inject
    private DataManager dataManager;

    @Inject
    private DownloadManager downloadManager;

    @Inject
    private CacheManager cacheManager;

    @Inject
    private Context context;

    /**
     * The queue head is the running download and later URLs wait behind it; the map keeps each
     * URL's item and listener until it is finished or cancelled.
     */
    private Queue<String>              downloads;
    private Map<String, DownloadItem>  downloadItemMap;

    public RecordingsManager()
    {
        downloads = new LinkedList<>();
        downloadItemMap = new HashMap<>();
    }

    /**
     * Returns null when no timestamp was ever stored for this recording at the current quality.
     */
    private String getTimeStamp(final Recording recording)
    {
        return preferences.getString(KEY_TIMESTAMP + recording.getStreamByQuality(dataManager.getQuality()).getUrl(), null);
    }

    /**
     * Stores the creation time under the current-quality stream URL so that isUpdateAvailable
     * compares against it later; commit writes synchronously.
     */
    public void updateTimeStamp(Recording recording)
    {
        preferences.edit().putString(KEY_TIMESTAMP + recording.getStreamByQuality(dataManager.getQuality()).getUrl(), recording.getCreationTime()).commit();
    }

    public boolean isDownloaded(final Recording recording)
    {
        // Only the URL is used to build the cache item, so after a quality change this checks a
        // different file.
        CacheItem item = cacheManager.createCacheItem(recording.getStreamByQuality(dataManager.getQuality()).getUrl(), null);
        return item.fileExists();
    }

    public boolean isUpdateAvailable(final Recording recording)
    {
        // For example, stored "t1" with creation time "t2" gives true, while nothing stored or
        // equal values give false.
        final String downloadedTimestamp = getTimeStamp(recording);
        //a recording exists locally AND the timestamps are different
        if((downloadedTimestamp == null) || ( downloadedTimestamp.equals(recording.getCreationTime()) ))
        {
            return false;
        }
        return true;
    }

    public void deleteDownload(final Recording recording)
    {
        CacheItem item = cacheManager.createCacheItem(recording.getStreamByQuality(dataManager.getQuality()).getUrl(), null);
        item.deleteFile();
    }


    /**
     * The opened flag is keyed by id rather than URL, so it is shared across qualities; it
     * defaults to false.
     */
    public boolean isOpened(final Recording recording)
    {
        return preferences.getBoolean(KEY_OPENED + recording.getId(), false);
    }

    public void markAsOpened(Recording recording)
    {
        preferences.edit().putBoolean(KEY_OPENED + recording.getId(), true).commit();
    }

    public void markAsNotOpened(Recording recording)
    {
        preferences.edit().putBoolean(KEY_OPENED + recording.getId(), false).commit();
    }


    public synchronized void addToDownloadQueue(CacheItem cacheItem, DownloadTaskListener downloadTaskListener)
    {
        downloadItemMap.put(cacheItem.getUrl(), new DownloadItem(cacheItem, downloadTaskListener));
        downloads.add(cacheItem.getUrl());
        // A size of 1 means the queue was empty before this add, so nothing is running and this
        // download starts at once; otherwise it waits for onDownloadFinished. Adding a URL that is
        // already queued replaces its map entry but queues the URL twice.
        if(downloads.size() == 1)
        {
            DownloadItem downloadItem = downloadItemMap.get(cacheItem.getUrl());
            downloadManager.downloadUrlToFileAsync(downloadItem.cacheItem.getUrl(), downloadItem.cacheItem.getFilePath(), downloadItem.taskListener);
        }
    }

    public synchronized void cancelDownload(CacheItem cacheItem)
    {
        DownloadItem downloadItem = downloadItemMap.get(cacheItem.getUrl());
        // Only the head download is running, so for it only the listener flag is set and its entry
        // stays in place.
        if(downloadItem != null && cacheItem.getUrl().equals(downloads.peek()))
        {
            // the running download stops; its end polls it from the queue and starts the next
            downloadItem.taskListener.cancelDownload = true;
            return;
        }
        // A waiting or unknown download is dropped from both the queue and the map; removing a URL
        // that is absent changes nothing.
        downloads.remove(cacheItem.getUrl());
        downloadItemMap.remove(cacheItem.getUrl());
    }

    public synchronized void onDownloadFinished()
    {
        if(downloads != null && downloadManager != null)
        {
            // poll returns null on an empty queue, and removing a null key from the HashMap does
            // nothing.
            downloadItemMap.remove(downloads.poll());
            if (downloads.peek() != null)
            {
                DownloadItem downloadItem = downloadItemMap.get(downloads.peek());
                // When the next URL has no map entry, nothing is started.
                if (downloadItem != null)
                {
                    downloadManager.downloadUrlToFileAsync(downloadItem.cacheItem.getUrl(), downloadItem.cacheItem.getFilePath(), downloadItem.taskListener);
                }
            }
        }
    }

    private class DownloadItem
    {
        public CacheItem cacheItem;
        public DownloadTaskListener taskListener;

        private DownloadItem(CacheItem cacheItem, DownloadTaskListener taskListener)
        {
            this.cacheItem = cacheItem;
            this.taskListener = taskListener;
        }
    }

}
