/*
 * Checks that ParserStations gives null for the whole list when any station lacks a required key,
 * rather than skipping only that station.
 */
package com.fenvitor.player.library.data.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserStationsTest {

    // every key that the parser requires; phone, adnetworkcode, social, channels and languages are optional
    private static final String STATION = "{\"uid\":\"s1\",\"id\":\"1\",\"plain_name\":\"S\",\"name\":\"Station\",\"imgurl\":\"i\","
            + "\"backgroundurl\":\"b\",\"description\":\"null\",\"twitterhandle\":\"null\",\"analyticscode\":\"\"}";

    /**
     * Puts the station objects in an envelope with status "ok", as the parser expects.
     */
    private static String stations(String... items) {
        return "{\"status\":\"ok\",\"stations\":[" + String.join(",", items) + "]}";
    }

    @Test
    public void refusesAllStationsWhenOneLacksARequiredKey() {
        assertEquals("s1", new ParserStations(stations(STATION), false).Parse().get(0).getUid());
        // Builds a second station with uid "s2" and removes its twitterhandle key; the first
        // station is still valid, yet the whole result is null.
        String noTwitter = STATION.replace("\"s1\"", "\"s2\"").replace("\"twitterhandle\":\"null\",", "");
        assertNull(new ParserStations(stations(STATION, noTwitter), false).Parse());
    }
}
