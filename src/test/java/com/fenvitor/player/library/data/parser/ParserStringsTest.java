/*
 * Checks that ParserStrings trims keys and values, and that it throws JSONException when the
 * status is not "ok".
 */
package com.fenvitor.player.library.data.parser;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserStringsTest {

    @Test
    public void parsesTrimmedStrings() throws JSONException {
        // The key " ok " becomes "ok" and the value " OK " becomes "OK".
        HashMap<String, String> strings = new ParserStrings("{\"status\":\"ok\",\"strings\":{\" ok \":\" OK \"}}", false).parse();
        assertEquals("OK", strings.get("ok"));
    }

    @Test(expected = JSONException.class)
    public void refusesStatusOtherThanOk() throws JSONException {
        // The empty strings object is never reached, because the status alone makes the parse
        // fail.
        new ParserStrings("{\"status\":\"error\",\"strings\":{}}", false).parse();
    }
}
