/*
 * Holds one statistics record: an event type, a name and four text parameters, stamped at
 * construction with the current UTC time as text. Every input must be non-null. The record can be
 * rendered either as hand-built key/value text or as a JSON object string.
 */
package com.fenvitor.player.library.data.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsRecordObject {
    public enum EventType {
        PLAYER,
        VIEW,
        ACTION
    }

    private String mTimestamp;
    private String mName;
    private String mParam1;
    private String mParam2;
    private String mParam3;
    private String mParam4;
    private EventType mType;


    /**
     * Rejects any null argument with a message-less IllegalArgumentException. It checks name first
     * and type last, and the timestamp is computed before these checks.
     */
    public StatsRecordObject(EventType type, String name, String param1, String param2,
                             String param3, String param4) {
        // Current time rendered as a UTC wall-clock string
        SimpleDateFormat dfUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat dfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = null;
        try {
            // Formats the current time as UTC, parses that text as local time, then formats it
            // again locally, so the result keeps the UTC wall-clock digits. For example, at 14:30
            // local time in a zone two hours ahead of UTC it yields 12:30. On a ParseException the
            // stack trace is printed and the timestamp stays null.
            now = dfLocal.format(dfLocal.parse(dfUTC.format(new Date())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mTimestamp = now;

        if (name != null) {
            mName = name;
        } else {
            throw new IllegalArgumentException();
        }

        if (param1 != null) {
            mParam1 = param1;
        } else {
            throw new IllegalArgumentException();
        }

        if (param2 != null) {
            mParam2 = param2;
        } else {
            throw new IllegalArgumentException();
        }

        if (param3 != null) {
            mParam3 = param3;
        } else {
            throw new IllegalArgumentException();
        }

        if (param4 != null) {
            mParam4 = param4;
        } else {
            throw new IllegalArgumentException();
        }

        if (type != null) {
            mType = type;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {

        // Produces comma-separated "key":"value" pairs with no surrounding braces. Values are
        // inserted as-is, whereas toJSON lets JSONObject escape them.
        String returnString = "\"type\":" + "\"" + typeToString(mType) + "\"" + "," +
                "\"timestamp\":" + "\"" + mTimestamp + "\"" + "," +
                "\"name\":" + "\"" + mName + "\"" + "," +
                "\"param1\":" + "\"" + mParam1 + "\"" + "," +
                "\"param2\":" + "\"" + mParam2 + "\"" + "," +
                "\"param3\":" + "\"" + mParam3 + "\"" + "," +
                "\"param4\":" + "\"" + mParam4 + "\"";

        return returnString;
    }

    public String toJSON() {
        JSONObject item = new JSONObject();
        try {
            item.put("type", typeToString(mType));
            item.put("timestamp", mTimestamp);
            item.put("name", mName);
            item.put("param1", mParam1);
            item.put("param2", mParam2);
            item.put("param3", mParam3);
            item.put("param4", mParam4);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item.toString();
    }

    /**
     * Maps each enum constant to its lower-case name. The constructor guarantees that mType is
     * non-null when this is called from toString or toJSON.
     */
    public String typeToString(EventType type) {
        String typeString;
        switch (type) {
            case PLAYER:
                typeString = "player";
                break;
            case ACTION:
                typeString = "action";
                break;
            case VIEW:
                typeString = "view";
                break;
            default:
                typeString = "";
                break;

        }
        return typeString;
    }
}
