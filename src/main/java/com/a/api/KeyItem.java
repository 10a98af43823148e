package com.a.api;

import com.adsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app of a group campaign, built from a single element of the server's "Key" array.
 */
public class KeyItem extends JSONObject {

    public KeyItem(String json)
            throws JSONException {
        super(json);
    }

    public String getName() {
        // Empty string, never null, when the field is missing; the exception is logged.
        String str = "";
        try {
            str = getString("Name");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return str;
    }

    public String getPackage() {
        String str = "";
        try {
            str = getString("Package");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return str;
    }

    public String getIcon() {
        String str = "";
        try {
            str = getString("Icon");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return str;
    }
}
