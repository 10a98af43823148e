/*
 * Sends requests to an ad server and hands the parsed results to a Listener. Each public method
 * checks connectivity, builds a query URL and starts an HttpRequest with this object as callback
 * and a numeric request code. onResponse later switches on that code to pick a ResponseParser
 * routine and a Listener method. Success is reported with the message "-" and data, failure with
 * the server's Msg and null data, and no connection with a fixed text through onAppList. openApp
 * also keeps a first-time flag in the Activity's private preferences, so its request is sent only
 * until a reply succeeds.
 */
package com.a.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.a.api.AdItem;
import com.a.api.AppInfo;
import com.a.api.ExitAd;
import com.a.api.GroupAd;
import com.a.api.ResponseParser;
import com.adsdk.net.Callback;
import com.adsdk.net.HttpRequest;
import com.adsdk.util.Logger;
import com.adsdk.util.NetworkUtil;

import java.util.ArrayList;

public class AdLoader implements Callback<String> {
    /**
     * One Listener receives the results of every request code this loader issues.
     */
    public Listener listener;
    /**
     * Must be an Activity for the preference helpers, which cast it; the request methods only use
     * it as a Context.
     */
    Context context;

    public AdLoader(Context ctx, Listener adListener) {
        listener = adListener;
        context = ctx;
    }

    /**
     * commit writes synchronously, so isFirstTime sees the new value as soon as this returns.
     */
    private void setFirstTime(boolean firstTime) {
        SharedPreferences.Editor editor = ((Activity) context)
                .getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_time", firstTime);
        editor.commit();
    }

    /**
     * Defaults to true when the key was never written, so a fresh install counts as first time.
     */
    private boolean isFirstTime() {
        return ((Activity) context).getPreferences(Context.MODE_PRIVATE).getBoolean("is_first_time",
                true);
    }

    public void openApp(String appId) {
        Logger.log("is_first: " + isFirstTime());
        // When offline or already registered, no request is made and the listener gets
        // onFirstTime(false) at once.
        if ((NetworkUtil.isNetworkAvailable(context)) && (isFirstTime())) {
            // Code 65 routes the reply to the branch that clears the first-time flag.
            HttpRequest request = new HttpRequest(this, 65);
            String url = "http://www.adserver.example/APICall/OpenAppCall.aspx?AppId="
                    + appId + "&Package=" + context.getPackageName();
            request.execute(context, url, null, false);
            return;
        }
        listener.onFirstTime(false);
    }

    // The request code identifies which call the response belongs to.
    @Override
    public void onResponse(String response, int requestCode) {
        // In every branch, an empty response calls no listener method; any exception, including a
        // null response failing on equals, is printed and swallowed, so the listener may not hear
        // back at all.
        switch (requestCode) {
            case 42:
                try {
                    if (!response.equals("")) {
                        if (ResponseParser.isSuccess(response)) {
                            listener.onAppList("-",
                                    ResponseParser.parseAppInfoList(response));
                            // This break leaves the switch, so the failure callback below runs
                            // only when isSuccess is false.
                            break;
                        }
                        listener.onAppList(
                                ResponseParser.getMessage(response), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 43:
                try {
                    if (!response.equals("")) {
                        if (ResponseParser.isSuccess(response)) {
                        	ArrayList<AdItem> adItems = ResponseParser.parseAdItemList(response);
                            String groupName = "";
                            // An empty list gives an empty group name; otherwise the first item's
                            // group name is reported for the whole list.
                            if (adItems.size() > 0)
                                groupName = adItems.get(0).getGroupName();
                            listener.onAdItems("-", adItems,
                                    groupName);
                            break;
                        }
                        listener.onAdItems(ResponseParser.getMessage(response),
                                null, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 46:
                try {
                    if (!response.equals("")) {
                        if (ResponseParser.isSuccess(response)) {
                            String campaignId = ResponseParser.getCampaignId(response);
                            String groupName = ResponseParser.getGroupName(response);
                            // The campaign id is both stored in the GroupAd and passed to the
                            // listener separately.
                            GroupAd groupAd = new GroupAd();
                            groupAd.setCampaignId(campaignId);
                            groupAd.setGroupName(groupName);
                            groupAd.setKeyList(ResponseParser
                                    .parseKeyList(response));
                            listener.onGroupAd("-",
                                    groupAd, campaignId);
                            break;
                        }
                        listener.onGroupAd(ResponseParser.getMessage(response),
                                null, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 45:
                try {
                    if (!response.equals("")) {
                        if (ResponseParser.isSuccess(response)) {
                            listener.onExitAds("-",
                                    ResponseParser.parseExitAdList(response));
                            break;
                        }
                        listener.onExitAds(
                                ResponseParser.getMessage(response), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 48:
                try {
                    // Codes 48 and 47 forward Msg without checking success, so a failed reply
                    // still reaches the listener with its text, or "" if it has none.
                    if (!response.equals("")) {
                        listener.onDetail(ResponseParser.getMessage(response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 47:
                try {
                    if (!response.equals("")) {
                        listener.onMessage(ResponseParser.getMessage(response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
                
            case 65:
                try {
                    if (!response.equals("")) {
                        if (ResponseParser.isSuccess(response)) {
                            // Only a successful reply clears the flag; a failure leaves it true,
                            // so the next openApp call sends the request again.
                            setFirstTime(false);
                        }
                        listener.onFirstTime(ResponseParser.isSuccess(response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void hitAdsReport(String targetAppId, String hitAppId, String remark) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            // Code 44 matches no case in onResponse, so the reply to this request triggers no
            // listener call.
            HttpRequest request = new HttpRequest(this, 44);
            // replaceAll takes a regex, but a single space matches literally, and it applies to
            // the whole URL; example: remark "top banner" becomes top%20banner.
            String urlStr = ("http://www.adserver.example/APICall/HitAdsReport.aspx?TAppId=" + targetAppId
                    + "&HAppId=" + hitAppId + "&Remark=" + remark).replaceAll(" ",
                    "%20");
            request.execute(context, urlStr, null, false);
            return;
        }
        // Offline failure is reported through onAppList with a null list, whichever call was made.
        listener.onAppList("Network is not available.",
                null);
    }

    public void loadExitAd(String appId) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            // Code 42 sends the reply through the onAppList branch, parsed with parseAppInfoList.
            HttpRequest request = new HttpRequest(this, 42);
            String url = "http://www.adserver.example/APICall/GetExitAdDetail.aspx?AppId="
                    + appId;
            request.execute(context, url, null, false);
            return;
        }
        listener.onAppList("Network is not available.",
                null);
    }

    public void loadAppDetail(String appId) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            // Code 45 sends the reply through the onExitAds branch, parsed with parseExitAdList.
            HttpRequest request = new HttpRequest(this, 45);
            String url = "http://www.adserver.example/APICall/AppDetail.aspx?AppId="
                    + appId;
            request.execute(context, url, null, false);
            return;
        }
        listener.onAppList("Network is not available.",
                null);
    }

    public void loadGroupAds(String campaignId) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            // Code 46 makes onResponse build a GroupAd from the reply's campaign id, group name
            // and Key array.
            HttpRequest request = new HttpRequest(this, 46);
            String url = "http://www.adserver.example/APICall/GetGroupAdsDetail.aspx?GCampId="
                    + campaignId;
            request.execute(context, url, null, false);
            return;
        }
        listener.onAppList("Network is not available.",
                null);
    }

    /**
     * Message arguments are "-" on success, the server's Msg or "" on a failed reply, or "Network
     * is not available." when offline; data arguments are null on failure.
     */
    public  interface Listener {
        void onGroupAd(String message, GroupAd groupAd, String campaignId);

        void onAppList(String message, ArrayList<AppInfo> appInfoList);

        void onExitAds(String message, ArrayList<ExitAd> exitAdList);

        void onAdItems(String message, ArrayList<AdItem> adItemList, String groupName);

        void onDetail(String message);
        
        void onMessage(String message);

        void onFirstTime(boolean isFirst);
    }
}
