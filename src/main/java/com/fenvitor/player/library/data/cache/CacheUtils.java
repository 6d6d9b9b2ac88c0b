/*
 * Maps a URL and an optional extra string to a cache file named by CacheHash.md5 of them, and
 * judges freshness by comparing a file's age since last modification against a millisecond window.
 */
package com.fenvitor.player.library.data.cache;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class CacheUtils {

    private static final String TAG = "CacheUtils";

    public static String generateKey(String url, String extra){
        Log.d(TAG,"generateKey: "+url+" : "+extra);
        URL urlOj;
        try {
            urlOj = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        // Only host and path are used, so URLs that differ only in scheme, port or query string
        // share one cache file.
        String infoResult = urlOj.getHost() + urlOj.getPath();
        if(extra!=null) infoResult+=extra;
        return CacheHash.md5(infoResult);
    }

    public static File getLocalPath(String root, String url, String extra){
        String key = generateKey(url, extra);
        return ( key == null ? null : new File(root+"/"+key));
    }

    public static long fileAge(File f){
        return (System.currentTimeMillis() - f.lastModified());
    }

    public static boolean isFresh(File f, long millis){
        return (fileAge(f) < millis);
    }

}
