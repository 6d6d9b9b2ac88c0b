/*
 * Turns a stations response into a list of StationFull objects, each carrying social link actions,
 * channels of playable entries, and languages. Actions, channels and entries get back-references
 * to the objects that own them. Failures are graded. Invalid JSON, a status other than "ok", a
 * missing stations array or a missing required station field make the whole result null. Optional
 * fields are logged or skipped, and bad channels, entries and languages are dropped while the
 * station is kept.
 */
package com.fenvitor.player.library.data.parser;

import android.util.Log;

import com.fenvitor.player.library.data.model.Action;
import com.fenvitor.player.library.data.model.Channel;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.Language;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.data.model.LiveEntry;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.model.Stream;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserStations extends Parser {
    /**
     * Hides Parser.TAG, so log lines from this class carry its own simple name.
     */
    static final String TAG = ParserStations.class.getSimpleName();

    public ParserStations(File file) {
        super(file);
    }

    public ParserStations(String json, boolean isFile) {
        super(json, isFile);
    }

    // parses the full stations data
    public List<StationFull> Parse(){

        List<StationFull> stations = new Vector<>();

//1) parse response into JSON
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonContent);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

//2) verify request OK
        try{
            // A missing status throws and is caught below. Any value other than "ok" returns null
            // directly.
            if(jsonObject.getString("status").compareTo("ok")!=0){
                Log.d(TAG, "ex 2 serv fail");
                return null;
                }
        }
        catch(JSONException e){
            e.printStackTrace();
            Log.d(TAG, "ex 2:"+e.getMessage());
            return  null;
        }

        JSONArray jsts;

//3) gather station array into objects, return list<StationFull>
        try{
            // A missing or non-array "stations" value returns null.
            jsts = jsonObject.getJSONArray("stations");
            Log.d(TAG, "ex 1:"+jsonContent);
        }
        catch (Exception e) {
            Log.d(TAG, "ex 1:"+e.getMessage());
            return null;
        }

            // Each required-field failure inside this loop sets stations to null and breaks. The
            // method then returns null, discarding stations already parsed as well.
            for (int i = 0; i < jsts.length(); i++) {

                StationFull stationFull = new StationFull();
                JSONObject station;
                try{
                    station = jsts.getJSONObject(i);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    stations = null;
                    break;
                }

//3.1) get station uid
                try{
                    stationFull.setUid(station.getString("uid"));
//3.2) get station id
                    stationFull.setId(station.getString("id"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 3:"+e.getMessage());
                    stations = null;
                    break;
                }

//3.3) get station name, display name
                try{
                    // plain_name goes into the station's name, while the JSON "name" becomes the
                    // display name.
                    stationFull.setName(station.getString("plain_name"));
                    stationFull.setDisplayName(station.getString("name"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 3:"+e.getMessage());
                    stations = null;
                    break;
                }

//3.4) get station logo
                try{
                    stationFull.setLogo( station.getString("imgurl"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 4:"+e.getMessage());
                    stations = null;
                    break;
                }

//3.5) get station bgr img
                try{
                    stationFull.setBackgroundImageUrl(station.getString("backgroundurl"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 5:"+e.getMessage());
                    stations = null;
                    break;
                }

//3.6) get station description - a "null" value means no description
                try{
                    // getString turns a JSON null into the text "null", so that text is mapped
                    // back to no description. A missing key still aborts the whole parse.
                    String temp = station.getString("description");
                    if(temp.equals("null")){
                        stationFull.setDescription(null);
                    }
                    else {
                        stationFull.setDescription(temp);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 6:"+e.getMessage());
                    stations = null;
                    break;
                }

//3.7) get station ad code
                try{
                    // The ad code is optional. A failure is only logged, and the station is kept
                    // without one.
                    stationFull.setAdCode((station.getString("adnetworkcode")));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 7:"+e.getMessage());
                }

//3.7.1) parse admob interstitial ad code and settings
                String adInterstitialCode = station.optString("androidadmobinter");
                if(adInterstitialCode!=null && adInterstitialCode.length()>0){
                    stationFull.setAdInterstitialCode(adInterstitialCode);
                    // Each showAdOn flag depends only on whether its key exists, not on its value.
                    // For example, "showadonpause": false still sets the flag to true.
                    stationFull.setShowAdOnStreamEnd( station.has("showadonstreamend") );
                    stationFull.setShowAdOnPause( station.has("showadonpause") );
                    stationFull.setShowAdOnPlay( station.has("showadonplay") );
                    stationFull.setShowAdOnCloseApp( station.has("showadoncloseapp") );
                    stationFull.setShowAdOnSelectStation( station.has("showadonselectstation") );
                }

//3.8) parse phone number
                try{
                    // The phone number is optional in the same way as the ad code.
                    stationFull.setPhone(station.getString("phone"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 8:"+e.getMessage());
                }

//3.9) get twitter handler from station - a "null" value means no twitter handler
                try{
                    // Follows the same "null" rule as the description. A missing twitterhandle key
                    // aborts the whole parse.
                    String temp = station.getString("twitterhandle");
                    if(temp.equals("null")){
                        stationFull.setTwitterHandler(null);
                    }else {
                        stationFull.setTwitterHandler(temp);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 9:"+e.getMessage());
                    stations = null;
                    break;
                }

//3.10) get analytics id from station - ignore if null
                try{
                    String temp = station.getString("analyticscode");
                    // The text "null" and the empty string both become no analytics id. A missing
                    // key aborts the whole parse.
                    if(temp == null || temp.equals("null") || temp.isEmpty()){
                        stationFull.setAnalyticsId(null);
                    }else {
                        stationFull.setAnalyticsId(temp);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 10:"+e.getMessage());
                    stations = null;
                    break;
                }

//3.11) get station name url, if available!
                try{
                    // name_url is optional. Its value "null" or "" is stored as null, and any
                    // error leaves nameUrl unset without affecting the station.
                    if(station.has("name_url")) {
                        String value = station.getString("name_url");
                        if (value != null && (value.equals("null") || value.isEmpty())) value = null;
                        stationFull.setNameUrl(value);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

//3.12) parse social links
                List<Action> actions = new LinkedList<>();
                try{
                    // An absent social array gives an empty action list. A social object lacking
                    // name, url, img or highlight aborts the whole parse.
                    JSONArray jsActions = station.optJSONArray("social");
                    if (jsActions != null) {
                        for (int k = 0; k < jsActions.length(); k++) {
                            JSONObject js = jsActions.getJSONObject(k);
                            LinkAction action = new LinkAction(js.getString("name"), js.getString("url"), js.getString("img"));
                            action.setHighlight(js.getString("highlight")); // style for button/name etc
                            action.setStation(stationFull);
                            actions.add(action);
                            Log.d("SocialLink", "social:" + js.getString("name") + " :" + js.getString("url"));
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ex 11:"+e.getMessage());
                    stations = null;
                    break;
                }
                stationFull.setActions(actions);

//4.1) parse channels
                List<Channel> channels = new LinkedList<>();

                try{
                    // When "channels" is absent, the length call below fails and the catch leaves
                    // the station with an empty channel list. An error in one channel ends the
                    // loop too, keeping the channels already added.
                    JSONArray jsPodcasts = station.optJSONArray("channels");

//4.1.1) in each channel
                    for(int j=0; j<jsPodcasts .length(); j++) {
                        JSONObject jsPodcast = jsPodcasts.getJSONObject(j);
                        List<Entry> entries = new LinkedList<>();

//4.1.1.1) get the channel entries
                        JSONArray jsEntries = jsPodcast.optJSONArray("entries");

                        if (jsEntries != null && jsEntries.length()>0) {
                            for (int k = 0; k < jsEntries.length(); k++) {
                                // Each entry has its own try, so a malformed entry is skipped
                                // while its siblings are kept. Entries without streams are skipped
                                // silently.
                                try {
                                    JSONObject js = jsEntries.getJSONObject(k);
//store entry stream urls
                                    JSONArray jsUrls = js.optJSONArray("streams");
//proceed only if there are urls - else we dont have a track
                                    if (jsUrls != null && jsUrls.length() > 0) {
//get links from entry
                                        List<Stream> urls = new Vector<>();

                                        for (int l = 0; l < jsUrls.length(); l++) {
                                            JSONObject jsUrl = jsUrls.getJSONObject(l);
                                            // Every stream needs id, integer quality, name, url
                                            // and type. One bad stream drops its whole entry.
                                            Stream url = new Stream(jsUrl.getString("id"), jsUrl.getInt("quality"), jsUrl.getString("name"), jsUrl.getString("url"), jsUrl.getString("type"));
                                            urls.add(url);
                                        }

//4.1.1.2) in case of live
                                        if (js.getInt("live") == 1) {
                                            LiveEntry liveEntry = new LiveEntry();
                                            liveEntry.setId(js.getString("id"));
                                            liveEntry.setName(js.getString("name"));
                                            liveEntry.setLive(js.getInt("live"));
                                            liveEntry.setStreams(urls);
                                            entries.add(liveEntry);
                                        }
                                        else {
//or in case of recorded
                                            Recording recording = new Recording();
                                            recording.setId(js.getString("id"));
                                            recording.setName(js.getString("name"));
                                            recording.setLive(js.getInt("live"));
                                            recording.setDuration(js.getInt("duration"));
                                            recording.setCreationTime(js.getString("creation_time"));
                                            recording.setStreams(urls);
                                            entries.add(recording);
                                        }
                                    }

                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    Log.d(TAG, "Error parsing entry:"+e.getMessage());
                                }
                            }
                        }
//4.1.1.4) (after entries are parsed) - create channel object only if channel has at least one track
                        if (entries.size() > 0) {
                            Channel channel = new Channel();
                            channel.setEntries(entries);
                            // A missing channel name or id throws to the outer catch, ending the
                            // channel loop for this station.
                            channel.setName(jsPodcast.getString("name"));
                            channel.setId(jsPodcast.getString("id"));
                            for(Entry entry: entries){
                                entry.setChannel(channel);
                            }
                            channel.setStationFull(stationFull);
                            channels.add(channel);
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    Log.d(TAG, "ex 12:"+e.getMessage());
                }
                stationFull.setChannels(channels);

//parse languages
                List<Language> languages = new LinkedList<>();

                try{
                    // Languages are optional. A malformed language stops reading further ones, but
                    // the languages already read and the station itself are kept.
                    JSONArray jsLanguages = station.optJSONArray("languages");

                    if (jsLanguages != null) {
                        for(int l = 0; l<jsLanguages.length(); l++) {
                            JSONObject langObj = jsLanguages.getJSONObject(l);
                            Language language = new Language();
                            language.setCode(langObj.getString("code"));
                            language.setName(langObj.getString("name"));
                            languages.add(language);
                        }
                    }

                }
                catch(JSONException e){
                    e.printStackTrace();
                }

                stationFull.setLanguages(languages);

//6) add station to list of stations
                stations.add(stationFull);

            }
        // Returns null if any break occurred; otherwise returns the stations in array order.
        return stations;
    }
}
