// Stand-in for OpenPlayer's data source (the maker's decoder library): opens the stream's URL or file to learn whether it can be played.
package com.fenvitor.android.openplayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class DataSource {

    private final boolean sourceValid;

    DataSource(String url) {
        sourceValid = open(url);
    }

    private static boolean open(String url) {
        try {
            if (url.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    return connection.getResponseCode() < 400;
                } finally {
                    connection.disconnect();
                }
            }
            return (url.startsWith("file:") ? new File(URI.create(url)) : new File(url)).canRead();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSourceValid() {
        return sourceValid;
    }
}
