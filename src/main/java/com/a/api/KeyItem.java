package com.a.api;

import org.json.JSONException;

/**
 * One app of a group campaign, built from a single element of the server's "Key" array. It reads
 * the same fields as AppInfo (name, package, icon).
 */
public class KeyItem extends AppInfo {

    /**
     * Throws JSONException when json is not a JSON object.
     */
    public KeyItem(String json)
            throws JSONException {
        super(json);
    }
}
