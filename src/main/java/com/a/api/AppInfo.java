/*
 * Wraps one JSON object describing an app and exposes its fields as strings. The constructor
 * throws JSONException on malformed input. Each getter instead logs the exception and returns ""
 * when its key is absent or cannot be read as a string, so a caller gets an empty value rather
 * than an exception.
 */
package com.a.api;

import com.adsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends JSONObject {

    public AppInfo(String json)
            throws JSONException {
        super(json);
    }

    public String getAppId() {
        String str = "";
        try {
            str = getString("AppId");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return str;
    }

    public String getName() {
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

    public String getRegDate() {
        String str = "";
        try {
            str = getString("RegDate");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return str;
    }
}
