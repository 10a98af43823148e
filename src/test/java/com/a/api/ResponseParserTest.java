/*
 * Checks how ResponseParser reads the server's JSON: which flag decides success, and how lists are
 * built from the "Key" array. Malformed input does not throw in these cases; it gives false or an
 * empty list.
 */
package com.a.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    @Test
    public void successIsTheFirstFlagFound() {
        assertTrue(ResponseParser.isSuccess("{\"success\":true}"));
        // The flag may be the string "true" as well as a boolean.
        assertTrue(ResponseParser.isSuccess("{\"response\":\"true\"}"));
        assertTrue(ResponseParser.isSuccess("{\"result\":true}"));
        // Only the first of success, response, result is read.
        assertFalse(ResponseParser.isSuccess("{\"success\":false,\"response\":true}"));
        // Any other string counts as failure.
        assertFalse(ResponseParser.isSuccess("{\"response\":\"yes\"}"));
        assertFalse(ResponseParser.isSuccess("{\"Msg\":\"ok\"}"));
        assertFalse(ResponseParser.isSuccess("not json"));
    }

    @Test
    public void listsComeFromTheKeyArray() {
        // A missing Key array, an empty one and text that is not JSON all give an empty list.
        assertEquals(0, ResponseParser.parseKeyList("{\"success\":true}").size());
        assertEquals(0, ResponseParser.parseAppInfoList("{\"Key\":[]}").size());
        assertEquals(0, ResponseParser.parseExitAdList("not json").size());
        String json = "{\"Key\":[{\"GroupName\":\"Photo apps\"},{\"GroupName\":\"Games\"}]}";
        assertEquals("Games", ResponseParser.parseAdItemList(json).get(1).getGroupName());
        // An element that is not an object ends the list; the ones before it are kept.
        assertEquals(1, ResponseParser.parseKeyList("{\"Key\":[{\"Name\":\"A\"},5,{\"Name\":\"B\"}]}").size());
    }
}
