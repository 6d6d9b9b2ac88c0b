/*
 * Collects usage events as JSON records in a local file and uploads them in one batch. The write*
 * methods turn an event into a StatsRecordObject and hand it to writeRecord. writeRecord appends
 * the record's JSON to statistics.txt in the app's files directory on a background task, with a
 * comma in front whenever the file already exists. sendStatsToServer reads the file through
 * readStatisticsToJSONString, which wraps the records in an object carrying the user UUID, then
 * posts it and deletes the file only when the server replies with status "ok". Both background
 * tasks hold objectMonitor while they touch the file.
 */
package com.fenvitor.player.library.data.manager;

import android.content.Context;
import android.util.Log;

import com.fenvitor.player.library.data.model.StatsRecordObject;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.media.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

/**
 * Statistics Manager : handle local storage of pause, play, view, action events
 */
@Singleton
public class StatisticsManager {


    private static final String TAG = "StatisticsManager";
    /**
     * The name is relative to context.getFilesDir(); writeRecord, readStatisticsToJSONString and
     * the upload's delete all use this same file.
     */
    private static final String FILENAME = "statistics.txt";


    //VIEWS
    public static final String VIEW_LEFT_MENU = "left_menu";
    public static final String VIEW_RIGHT_MENU = "right_menu";
    public static final String VIEW_LANGUAGE = "language";
    public static final String VIEW_QUALITY = "quality";
    public static final String VIEW_STATION = "station";
    public static final String VIEW_SPLASH = "splash";
    public static final String VIEW_SETTINGS = "settings";


    //SHARES
    public static final String SHARE_TWITTER = "twitter";
    public static final String SHARE_FACEBOOK = "facebook";
    public static final String SHARE_GOOGLE = "google+";
    public static final String SHARE_OTHER = "other";

    //QUALITY
    public static final String QUALITY_STREAM = "stream";
    public static final String QUALITY_GLOBAL = "global";

    //points to the current context
    @Inject
    private Context context;

    @Inject
    private Settings settings;

    @Inject
    ServerApi serverApi;

    //for thread management
    public Object objectMonitor = new Object();

    // Enum for stream quality (from slider)
    public enum QualityLevel {
        LOW, MEDIUM, HIGH
    }

    // Enum for String return for each player type
    public enum PlayerType {
        BIG, SMALL, MINI, MICRO
    }

    public static String ACTION_PLAY = "play";
    public static String ACTION_PAUSE = "pause";
    public static String ACTION_STOP = "stop";
    public static String ACTION_END = "end";
    public static String ACTION_ERROR = "error";

    /**
     * String value for each quality type
     *
     * @param quality
     * @return string
     */
    private String qualityToString(QualityLevel quality) {
        // The three cases cover every QualityLevel value, so any non-null argument gets a
        // "selected_" string.
        String ret = "";
        switch (quality) {
            case LOW:
                ret = "selected_low";
                break;
            case MEDIUM:
                ret = "selected_medium";
                break;
            case HIGH:
                ret = "selected_high";
                break;
        }
        return ret;
    }

    /**
     * String value for each player view
     *
     * @param type
     * @return string
     */
    private String playerTypeToString(PlayerType type) {
        // The four cases cover every PlayerType value; for example, MINI gives "mini_player".
        String ret = "";
        switch (type) {
            case BIG:
                ret = "big_player";
                break;
            case SMALL:
                ret = "small_player";
                break;
            case MINI:
                ret = "mini_player";
                break;
            case MICRO:
                ret = "micro_player";
                break;
        }
        return ret;
    }


    /**
     * Send statistics (in file) to server in a background task.
     */
    public void sendStatsToServer() {

        // call() runs on a RoboAsyncTask background thread; onSuccess receives its return value
        // and onException receives anything it throws.
        new RoboAsyncTask<String>(context) {

            @Override
            public String call() throws Exception {
                // Holding objectMonitor for the whole upload stops writeRecord from appending
                // between the read of the file and its deletion, so the delete never removes a
                // record that was not sent.
                synchronized (objectMonitor) {

                    HttpURLConnection urlConnection = null;
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        String sUrl = serverApi.getStatsURL();
                        Log.d(TAG, sUrl);
                        //setup connection, method, etc
                        URL url = new URL(sUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();

                        // These headers carry the app name, the user UUID and the language next to
                        // the body.
                        urlConnection.setRequestProperty("Accept-App", context.getString(R.string.cfg_app_name));
                        urlConnection.setRequestProperty("Accept-User", settings.getUUID());
                        urlConnection.setRequestProperty("Accept-Lang", settings.getLanguage());

                        // setDoOutput must be set before getOutputStream can supply the POST body.
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);

                        //setup connection params
                        os = urlConnection.getOutputStream();

                        //read from local storage
                        String sparam = readStatisticsToJSONString();
                        // Null means the file was missing or empty. "empty" is not null, so
                        // onSuccess logs it as a successful send.
                        if (sparam == null) {
                            //no data to send
                            return "empty";
                        }
                        Log.d(TAG, sparam);

                        //send params to url
                        byte[] outputInBytes = sparam.getBytes();
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        os.write(outputInBytes);
                        os.flush();
                        os.close();
                        //start connection to server
                        urlConnection.connect();
                        //read the returning data
                        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // A non-200 reply throws out of call(), so onException runs and the
                            // file stays for the next attempt.
                            throw new Exception("html error code=" + urlConnection.getResponseCode() +
                                    " message=" + urlConnection.getResponseMessage());
                        }

                        is = urlConnection.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(is));

                        String line = in.readLine();

                        String mResponse = "";

                        // Lines are joined without separators; the result only has to parse as one
                        // JSON object.
                        while (line != null) {
                            System.out.println(line);
                            mResponse += line;
                            line = in.readLine();
                        }
                        in.close();

                        JSONObject json = null;

                        try {
                            json = new JSONObject(mResponse);
                            Log.d(TAG, "response:" + mResponse);

                            // Any status other than "ok" returns null, which onSuccess logs as an
                            // error, and skips the delete so the records are sent again later.
                            if (json.getString("status").compareTo("ok") != 0) {
                                return null;
                            }

                        } catch (JSONException e) {
                            // A body that is not JSON or that lacks a status key also ends here
                            // and leaves the file in place.
                            e.printStackTrace();
                            Log.d(TAG, "ex 2:" + e.getMessage());
                            return null;
                        } catch (Exception e) {
                            Log.d(TAG, "ex 1:" + e.getMessage());
                            return null;
                        }

                        //delete content from statistics.txt after the commit on server is OK
                        File file = new File(context.getFilesDir(), FILENAME);
                        // The whole file is removed, so the next writeRecord starts a fresh file
                        // without a leading comma.
                        boolean deleted = file.delete();
                        Log.d(TAG, "File deleted:" + deleted + " at path:" + file.getAbsolutePath());

                    } finally {
                        // Runs on every exit path, including the early "empty" and null returns,
                        // so the streams are closed and the connection is released.
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            //nothing doing here, just close resources and exit
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    // The empty string marks a completed upload; onSuccess treats any non-null
                    // result as success.
                    return "";
                }
            }

            @Override
            protected void onSuccess(String finalLoaded) throws Exception {
                // Null comes from a rejected or unparsable response; "" and "empty" both log
                // success.
                Log.d(TAG, finalLoaded == null ? "Error! Stats not sent to server" : "Stats report successfully sent to server.");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, "Error! Stats not sent to server");
                e.printStackTrace();
            }
        }.execute();
    }

    /**
     * Write new record to local storage
     *
     * @param record
     */
    public void writeRecord(final StatsRecordObject record) {
        // Returns at once; the record is written later on a background task, so the file may not
        // hold it yet when this method returns.
        Log.d(TAG, "writeRecord " + record.toString());
        //async write
        new RoboAsyncTask<String>(context) {

            @Override
            public String call() throws Exception {
                // Shares objectMonitor with sendStatsToServer, so an append waits until a running
                // upload has read and deleted the file.
                synchronized (objectMonitor) {
                    //check if there are old records
                    File file = new File(context.getFilesDir(), FILENAME);

                    String s = "";
                    //if file missing write new record, otherwise append with separator
                    if (file.exists()) {
                        // A comma goes in front only when earlier records exist. After two writes
                        // the file holds {a},{b}, which readStatisticsToJSONString wraps as
                        // [{a},{b}].
                        s += ",";
                        s += record.toJSON();
                    } else {
                        // mkdirs makes sure the files directory exists before the first record is
                        // written.
                        context.getFilesDir().mkdirs();
                        s = record.toJSON();
                    }

                    //write to file
                    try {
                        // MODE_APPEND keeps earlier records. A write failure is only logged, so
                        // the task still ends normally and onSuccess runs.
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(FILENAME, Context.MODE_APPEND));
                        outputStreamWriter.write(s);
                        outputStreamWriter.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "File write error: " + ioe.toString(), ioe);
                    }
                }
                return "";
            }

            @Override
            protected void onSuccess(String finalLoaded) throws Exception {
                //all ok, nothing doing here
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, "Error! Stats record not stored !", e);
            }
        }.execute();

    }


    /**
     * Write player event - play, pause, stop, end
     *
     * @param action
     * @param stationId
     * @param streamId
     * @param streamURLId
     * @param duration
     */
    public void writePlayerEvent(String action, String stationId, String streamId, String streamURLId, int duration) {

        // Only a positive duration is recorded: 0 or a negative value becomes an empty string,
        // while 45 becomes "45".
        String d = "";
        if (duration > 0) {
            d = duration + "";
        }

        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.PLAYER, action, stationId, streamId, streamURLId,d);
        writeRecord(r);
    }

    /**
     * View general
     *
     * @param name
     */
    public void writeViewEvent(String name) {

        // Fields a view does not need are passed as empty strings rather than null.
        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.VIEW, name, "", "","","");
        writeRecord(r);
    }

    /**
     * View specific to station
     *
     * @param stationId
     */
    public void writeViewEventStation(String stationId) {

        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.VIEW, VIEW_STATION, stationId, "","","");
        writeRecord(r);
    }

    /**
     * Action download event
     *
     * @param recordingId
     */
    public void writeActionEventDownload(String recordingId) {
        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "download", recordingId, "","","");
        writeRecord(r);
    }

    /**
     * Action share event: stream/ global
     *
     * @param network
     * @param stationId
     * @param playerType
     */
    public void writeActionEventShare(String network, String stationId, PlayerType playerType) {
        // The slots here are network, then the player type string, then the station id. In
        // writeActionEventSocial the station id comes second instead.
        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "share", network, playerTypeToString(playerType), stationId, "");
        writeRecord(r);
    }

    /**
     * An open player is reported as BIG and a closed one as SMALL, so true records "big_player".
     */
    public void writeActionEventShare(String network, String stationId, boolean playerOpen) {
        PlayerType p = PlayerType.SMALL;
        if (playerOpen)
            p = PlayerType.BIG;
        writeActionEventShare(network, stationId, p);
    }

    /**
     * Action social event
     *
     * @param type
     * @param stationId
     */
    public void writeActionEventSocial(String type, String stationId) {
        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "social", type, stationId, "", "");
        writeRecord(r);
    }

    /**
     * Action quality slider event - int
     *
     * @param qualityLevelInt
     * @param scope
     */
    public void writeActionEventQuality(int qualityLevelInt, String scope) {

        // Slider values 1, 2 and 3 map to LOW, MEDIUM and HIGH. Any other number, such as 0 or 4,
        // is recorded as HIGH, giving "selected_high".
        QualityLevel qualityLevel = QualityLevel.HIGH;
        switch (qualityLevelInt) {
            case 1: {
                qualityLevel = QualityLevel.LOW;
                break;
            }
            case 3: {
                qualityLevel = QualityLevel.HIGH;
                break;
            }
            case 2: {
                qualityLevel = QualityLevel.MEDIUM;
                break;
            }
            default:
                qualityLevel = QualityLevel.HIGH;
        }

        writeActionEventQuality(qualityLevel, scope);
    }

    /**
     * Action quality slider event
     *
     * @param qualityLevel
     * @param scope
     */
    public void writeActionEventQuality(QualityLevel qualityLevel, String scope) {
        // The quality string fills the slot after the action and the scope follows it, for example
        // "selected_medium" with scope "stream".
        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "quality", qualityToString(qualityLevel), scope, "", "");
        writeRecord(r);
    }

    /**
     * Action  play event
     *
     * @param playerType
     */
    public void writeActionEventPlay(PlayerType playerType) {

        // The action slot holds "play" and the next slot holds the player type, for example
        // "mini_player" for MINI.
        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "play", playerTypeToString(playerType), "", "", "");
        writeRecord(r);
    }

    /**
     * Action  phone call event
     *
     * @param stationId
     */
    public void writeActionEventCallToListen(String stationId) {

        // The three call-to-listen methods differ only in the action string: "call_to_listen",
        // "call_to_listen_ok" and "call_to_listen_cancel".
        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "call_to_listen", stationId, "", "", "");
        writeRecord(r);
    }

    /**
     * Action  call to listen OK event
     *
     * @param stationId
     */
    public void writeActionEventCallToListenAccept(String stationId) {

        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "call_to_listen_ok", stationId, "", "", "");
        writeRecord(r);
    }

    /**
     * Action  call to listen Cancel event
     *
     */
    public void writeActionEventCallToListenCancel(String stationId) {

        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "call_to_listen_cancel", stationId, "", "", "");
        writeRecord(r);
    }

    /**
     * Action  pause event
     *
     * @param playerType
     */
    public void writeActionEventPause(PlayerType playerType) {

        StatsRecordObject r = new StatsRecordObject(StatsRecordObject.EventType.ACTION, "pause", playerTypeToString(playerType), "", "", "");
        writeRecord(r);
    }

    /**
     * Read from local storage and return JSON string to post on server
     *
     * @return JSON string, or null when there is nothing stored
     */
    public String readStatisticsToJSONString() {

        // Stays empty when the file cannot be opened or read, which makes the method return null.
        String ret = "";

        try {
            // openFileInput throws FileNotFoundException when nothing has been recorded yet or
            // after an upload has deleted the file.
            InputStream inputStream = context.openFileInput(FILENAME);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks, so the records are joined into one line.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
                Log.d(TAG, "Read from file:" + ret);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }

        String finalJSONString = null;
        //make JSON

        if (ret.length() > 0) {
            // Example result: {"userId":"<uuid>","events":[{a},{b}]}, where the array body is the
            // file content exactly as writeRecord wrote it.
            finalJSONString = "{";
            finalJSONString += "\"userId\":\"" + settings.getUUID() + "\",";
            finalJSONString += "\"events\":[" + ret + "]";
            finalJSONString += "}";
        }


        // Null when no records were read, which sendStatsToServer reports as "empty".
        return finalJSONString;

    }


}
