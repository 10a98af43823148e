package com.a.api;

import com.adsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad of a group, built from a single element of the server's "Key" array.
 */
public class AdItem extends JSONObject {

    /**
     * Throws JSONException when json is not a JSON object. Fields are only checked when a getter
     * reads them.
     */
    public AdItem(String json)
            throws JSONException {
        super(json);
    }

    public String getGroupName() {
        // Empty string, never null, when the field is missing; the exception is logged.
        String str = "";
        try {
            str = getString("GroupName");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return str;
    }
}
