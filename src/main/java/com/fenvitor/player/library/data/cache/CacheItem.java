/*
 * One cached resource. The constructor maps a URL plus an optional extra string to a file under
 * the cache root through CacheUtils. get() then decides, by priority, whether to return that file
 * as is or to download it first through DownloadManager; it either returns the file's absolute
 * path or rethrows the download error. copy() seeds the file from a stream, which
 * CacheManager.copyCacheItem uses for bundled assets.
 */
package com.fenvitor.player.library.data.cache;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheItem {
    private static final String TAG = CacheItem.class.getSimpleName();

    String url, localKey, localPath;
    File file;
    long lastModified;
    DownloadManager download;
    /**
     * priority is one of the CacheManager.CACHE_* values and picks the branch in get(); timeout is
     * the freshness window in milliseconds, used only by the default branch.
     */
    int priority;
    int timeout;


    public CacheItem(String urlIn) {
        url = urlIn;
        Log.d(TAG,"init:"+urlIn);
    }

    public CacheItem(String urlIn, String extraIn, String rootCache, DownloadManager downloadIn, int defaultPriority, int defaultTimeout) {
        this(urlIn);
        priority = defaultPriority;
        timeout = defaultTimeout;
        download = downloadIn;
        Log.d(TAG,"CacheItem called:"+url+" "+extraIn+" "+rootCache);
        // file is null when the URL is malformed, because generateKey then returns null; localPath
        // and lastModified are filled only if the file already exists here.
        file = CacheUtils.getLocalPath(rootCache, urlIn, extraIn);
        if((file!=null) && file.exists()) {
            localPath = file.getAbsolutePath();
            lastModified = file.lastModified();
        }
    }

    public CacheItem(String urlIn, String extraIn, String rootCache, DownloadManager downloadIn) {
        this(urlIn,extraIn,rootCache,downloadIn, CacheManager.CACHE_NORMAL, CacheManager.DEFAULT_TIMEOUT);
    }

    public String get() throws Exception {
        // first look if file exists and determine its age
        boolean fileExists = (file != null ? file.exists() : false);
        boolean fileIsFresh = (file != null ? CacheUtils.isFresh(file, timeout) : false);

        Log.d(TAG,"get url="+url+" exist="+fileExists+" fresh="+fileIsFresh+" priority="+priority);

        switch (priority) {
            // Downloads even when a fresh copy exists. If the download fails and a file had
            // existed, the exception is dropped and the break leads to the final return of the
            // cache path.
            case CacheManager.CACHE_ONLINE_PRIORITY: {
                try {
                    // download anyway
                    download.downloadUrlToFile(url, file.getAbsolutePath());
                    return file.getAbsolutePath();
                } catch (Exception e) {
                    Log.d(TAG,"exception while downloading",e);

                    if (!fileExists) {
                        throw e; // throw caught exception
                    }
                }
                break;
            } // return local if exception
            // Any existing copy is returned regardless of age, so a download happens only when no
            // file exists, and the check in the catch below always rethrows.
            case CacheManager.CACHE_OFFLINE_ANYWAY_PRIORITY: {
                if (fileExists) { // any local file is good enough
                    return file.getAbsolutePath();
                }
                try {
                    download.downloadUrlToFile(url, file.getAbsolutePath());
                    return file.getAbsolutePath();
                } catch (Exception e) {
                    Log.d(TAG,"exception while downloading",e);

                    if (!fileExists) {
                        throw e;
                    }
                }
                break;
            }
            // CACHE_NORMAL, CACHE_OFFLINE_PRIORITY and any unknown value land here. A fresh file
            // is returned directly; otherwise a download is tried, and on failure the path of the
            // older file is returned if one existed.
            default: {
                if (fileExists && fileIsFresh) { // we have fresh file
                    return file.getAbsolutePath();
                } else {
                    try {
                        download.downloadUrlToFile(url, file.getAbsolutePath());
                        return file.getAbsolutePath();
                    } catch (Exception e) {
                        Log.d(TAG,"exception while downloading",e);

                        if (!fileExists) {
                            throw  e;
                        }

                    }
                }
                break;
            }
        }
        return file.getAbsolutePath();
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }

    public boolean fileExists() {
        return (file!=null ? file.exists() : false);
    }

    public String getUrl() {
        return url;
    }

    public boolean isValidFile(){
        return (file!=null);
    }

    public void deleteFile(){
        file.delete();
    }

    // Copies data from the stream into the cache file
    public void copy(InputStream stream) {
        // Writes only when no file is present, so an existing cached copy is never replaced by the
        // stream's contents.
        if (!fileExists()) {
            // with data comming from input stream
            OutputStream output = null;
            try {
                output = new FileOutputStream(file); // open output file stream
                int size;
                byte[] buffer = new byte[1024]; // content buffer
                while ((size = stream.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
            } catch (Exception ex) {
            } finally {
                try{
                    stream.close();
                    if (output != null) output.close();
                }catch (Exception e){
                }
            }
        }
    }
}
