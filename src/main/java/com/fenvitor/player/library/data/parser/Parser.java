/*
 * Loads the raw JSON text that the parser subclasses work on, either from a file or from a string
 * given directly, and keeps it in jsonContent for their parse methods. readTextFile reads the file
 * line by line and joins the lines with no separator.
 */
package com.fenvitor.player.library.data.parser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Parser {
    static final String TAG = "Parser";
    protected String jsonContent;

    Parser(File file){
        jsonContent = readTextFile(file.getAbsolutePath());
        Log.d(TAG, "JSONContent:"+jsonContent);
    }

    /**
     * When isFile is true, json is treated as a file path and read through readTextFile; otherwise
     * it is the JSON text itself.
     */
    Parser(String json, boolean isFile){
        if(isFile) jsonContent = readTextFile(json);
        else jsonContent = json;
        Log.d(TAG, "JSONContent:"+jsonContent);
    }


    /**
     * A missing file returns null. A read error returns whatever was collected before the error.
     * Line breaks are dropped, so "a\nb" comes back as "ab".
     */
    public static String readTextFile(String szLocalPath) {
        BufferedReader br=null;
        try {
            br = new BufferedReader( new FileReader(szLocalPath));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return total.toString();
    }

}
