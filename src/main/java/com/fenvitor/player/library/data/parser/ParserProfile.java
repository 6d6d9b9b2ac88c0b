/*
 * Builds a Profile from a profile response and reports failure by returning null instead of
 * throwing. Null comes back when the text is not valid JSON, when status is missing or not "ok",
 * or when any station item lacks a required field. The optional splash URL and default station id
 * are left null when they cannot be read, without failing the profile.
 */
package com.fenvitor.player.library.data.parser;

import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.StationBrief;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserProfile extends Parser {

    public ParserProfile(File file) {
        super(file);
    }

    public ParserProfile(String json, boolean isFile) {
        super(json, isFile);
    }

    // parse the profile response
    public Profile Parse(){


        Profile profile = new Profile();
        List<StationBrief> stations = new LinkedList<>();
        // The list is attached before it is filled, so stations added in step 3 appear in the
        // returned profile.
        profile.setStationBriefs(stations);


//1) parse response into JSON
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonContent);
        }
        catch (Exception e) {
            e.printStackTrace();
            return  null;
        }

//2) make sure status is ok
        try{
            if(jsonObject.getString("status").compareTo("ok")!=0){
               return  null;
            }
        }
        catch(JSONException e){
            e.printStackTrace();
            return  null;
        }

//3) create station briefs into profile
        try {
            // A response without "items" yields a profile with an empty station list rather than a
            // failure.
            if (jsonObject.has("items")) {
                JSONArray jsts = jsonObject.optJSONArray("items");
                // One malformed item, for example one lacking "backgroundurl" or with a
                // non-integer "pushnotification", discards the whole profile through the catch
                // below.
                for (int i = 0; i < jsts.length(); i++) {
                    JSONObject js = jsts.getJSONObject(i);
                    StationBrief station = new StationBrief();
                    station.setUid(js.getString("station_id"));
                    station.setName(js.getString("name"));
                    station.setPushNotificationsStatus(js.getInt("pushnotification"));
                    station.setAdCode(js.getString("adnetworkcode"));
                    station.setBackgroundImageUrl(js.getString("backgroundurl"));
                    stations.add(station);
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
            return  null;
        }

//4) read splash_url, if present
        try{
            if(jsonObject.has("splash_url")) {
                profile.setSplashBackgroundUrl(jsonObject.getString("splash_url"));
            }
        }
        catch(JSONException e){
            profile.setSplashBackgroundUrl(null);
        }

//5) read default_station_id
        try{
            // A missing default_station_id gives a null default station instead of failing the
            // parse.
            profile.setDefaultStationUid(jsonObject.getString("default_station_id"));
        }
        catch(JSONException e){
            profile.setDefaultStationUid(null);
        }

        return profile;
    }
}
