package com.a.api;

import com.adsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own entry from the app-detail call; its status "0" turns ads off.
 */
public class ExitAd extends JSONObject {

    /**
     * Throws JSONException when json is not a JSON object. A missing Status field only shows up in
     * getStatus.
     */
    public ExitAd(String json)
            throws JSONException {
        super(json);
    }

    public String getStatus() {
        // Empty string, never null, when the field is missing; the exception is logged.
        String str = "";
        try {
            str = getString("Status");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return str;
    }
}
