/*
 * Static helpers that read fields from a raw JSON response string. Each call parses the string
 * afresh, so nothing is kept between calls. The scalar getters swallow JSON errors and return
 * false or "" when the key is missing or the text is not a JSON object. The list parsers read the
 * array under "Key" and rebuild each element from its serialized text, logging rather than
 * throwing on failure. AdLoader calls isSuccess first and then one getter or parser on the same
 * string.
 */
package com.a.api;

import com.adsdk.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Keys are checked in the order success, response, result, and only the first present one
     * counts; example: {"response":true,"success":false} gives false. With none of them present,
     * or a value getBoolean rejects, the result is false.
     */
    public static boolean isSuccess(String json) {
    	boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("success")) {
                success = jsonObject.getBoolean("success");
            } else if (jsonObject.has("response")) {
                success = jsonObject.getBoolean("response");
            } else if (jsonObject.has("result")) {
            	success = jsonObject.getBoolean("result");
            }
        } catch (JSONException e) {
        }
        return success;
    }

    /**
     * Returns "" when Msg is absent, and AdLoader passes that on as the failure message.
     */
    public static String getMessage(String json) {
        String str = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("Msg")) {
                str = jsonObject.getString("Msg");
            }
        } catch (JSONException e) {
        }
        return str;
    }

    public static String getCampaignId(String json) {
        String str = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("GCampId")) {
                str = jsonObject.getString("GCampId");
            }
        } catch (JSONException e) {
        }
        return str;
    }

    public static String getGroupName(String json) {
        String str = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("GroupName")) {
                str = jsonObject.getString("GroupName");
            }
        } catch (JSONException e) {
        }
        return str;
    }

    public  static ArrayList<KeyItem> parseKeyList(
            String json) {
    	// Example trace: with three elements where the third is not an object, the first two are
    	// added, getJSONObject throws, and the catch returns that partial list. A missing Key
    	// array throws before any item and returns the empty list made here.
    	ArrayList<KeyItem> list = new ArrayList<KeyItem>();
        try {
            JSONArray jsonArray = new JSONObject(json).getJSONArray("Key");
            // An empty array returns a new empty list, so the result is never null.
            if (jsonArray.length() > 0) {
            	list = new ArrayList<KeyItem>();
                for (int i = 0; ; i++) {
                    if (i >= jsonArray.length()) {
                        return list;
                    }
                    // Each element is serialized and reparsed by the item's constructor, so every
                    // item owns its own JSONObject.
                    list.add(new KeyItem(
                    		jsonArray.getJSONObject(i).toString()));
                }
            }
            return new ArrayList<KeyItem>();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return list;
    }

    public static ArrayList<ExitAd> parseExitAdList(
            String json) {
    	ArrayList<ExitAd> list = new ArrayList<ExitAd>();
        try {
            // Same steps as parseKeyList, with ExitAd items built from the Key array and the same
            // partial-list result on a mid-array failure.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("Key");
            if (jsonArray.length() > 0) {
            	list = new ArrayList<ExitAd>();
                for (int i = 0; ; i++) {
                    if (i >= jsonArray.length()) {
                        return list;
                    }
                    list.add(new ExitAd(
                    		jsonArray.getJSONObject(i).toString()));
                }
            }
            return new ArrayList<ExitAd>();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return list;
    }

    public static ArrayList<AppInfo> parseAppInfoList(
            String json) {
    	ArrayList<AppInfo> list = new ArrayList<AppInfo>();
        try {
            // An AppInfo constructor failure on one element stops the loop there, and the items
            // added so far are returned.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("Key");
            if (jsonArray.length() > 0) {
            	list = new ArrayList<AppInfo>();
                for (int i = 0; ; i++) {
                    if (i >= jsonArray.length()) {
                        return list;
                    }
                    list.add(new AppInfo(
                            jsonArray.getJSONObject(i).toString()));
                }
            }
            return new ArrayList<AppInfo>();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return list;
    }

    public static ArrayList<AdItem> parseAdItemList(
            String json) {
    	ArrayList<AdItem> list = new ArrayList<AdItem>();
        try {
            // AdLoader reads the group name from the first AdItem returned here, so element order
            // from the Key array is kept.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("Key");
            if (jsonArray.length() > 0) {
            	list = new ArrayList<AdItem>();
                for (int i = 0; ; i++) {
                    if (i >= jsonArray.length()) {
                        return list;
                    }
                    list.add(new AdItem(
                            jsonArray.getJSONObject(i).toString()));
                }
            }
            return new ArrayList<AdItem>();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return list;
    }
}
