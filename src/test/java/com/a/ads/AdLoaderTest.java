/*
 * Drives AdLoader against a local AdServer started for each test and records every listener
 * callback as a list of its name and arguments, so one assertEquals can compare a whole call.
 * Answers to network requests reach the listener through the main looper, so tests go through
 * awaitCall, which idles the looper until a call shows up. Answers given without a request are
 * read straight from the list. server.hits() lists the request URLs in order, so a test can check
 * both the query string and that no request was made.
 */
package com.a.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.a.api.AdItem;
import com.a.api.AppInfo;
import com.a.api.ExitAd;
import com.a.api.GroupAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private static final String SERVER = "http://www.adserver.example/APICall/";
    /**
     * The listener below fills this list. Each test takes entries out with remove(0), so any
     * leftovers show up as extra calls.
     */
    private final List<List<Object>> calls = new ArrayList<>();
    private AdServer server;
    private Activity activity;
    private AdLoader loader;

    @Before
    public void setUp() throws Exception {
        // The server is started before the loader is built and stopped in tearDown, so every test
        // sees a fresh hit list.
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        loader = new AdLoader(activity, new AdLoader.Listener() {
            public void onGroupAd(String message, GroupAd groupAd, String campaignId) {
                calls.add(Arrays.asList("onGroupAd", message, groupAd, campaignId));
            }

            public void onAppList(String message, ArrayList<AppInfo> appInfoList) {
                calls.add(Arrays.asList("onAppList", message, appInfoList));
            }

            public void onExitAds(String message, ArrayList<ExitAd> exitAdList) {
                calls.add(Arrays.asList("onExitAds", message, exitAdList));
            }

            public void onAdItems(String message, ArrayList<AdItem> adItemList, String groupName) {
                calls.add(Arrays.asList("onAdItems", message, adItemList, groupName));
            }

            public void onDetail(String message) {
                calls.add(Arrays.asList("onDetail", message));
            }

            public void onMessage(String message) {
                calls.add(Arrays.asList("onMessage", message));
            }

            public void onFirstTime(boolean isFirst) {
                calls.add(Arrays.asList("onFirstTime", isFirst));
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the request's answer to reach the main looper, then returns the one listener call. */
    private List<Object> awaitCall() throws InterruptedException {
        // Tries up to 1000 rounds of 10 ms, about ten seconds. The looper is idled each round
        // because the listener is called from there.
        for (int i = 0; i < 1000 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Exactly one call is expected, so a duplicate callback fails here.
        assertEquals(1, calls.size());
        return calls.remove(0);
    }

    @Test
    public void openAppCallsTheServerOnlyOnFirstLaunch() throws Exception {
        loader.openApp("101");
        assertEquals(Arrays.asList("onFirstTime", true), awaitCall());
        assertEquals(Arrays.asList(SERVER + "OpenAppCall.aspx?AppId=101&Package=vim.lab.beautycamera"),
                server.hits());
        // The first-launch flag lives in the activity's own preferences and is cleared once the
        // server has answered.
        assertFalse(activity.getPreferences(0).getBoolean("is_first_time", true));

        loader.openApp("101");
        // The second launch answers at once without a request, so the call is already in the list
        // and nothing is awaited.
        assertEquals(Arrays.asList("onFirstTime", false), calls.remove(0));
        assertEquals(1, server.hits().size());
    }

    @Test
    public void exitAdGivesTheOtherAppsParsed() throws Exception {
        loader.loadExitAd("101");
        List<Object> call = awaitCall();
        assertEquals("onAppList", call.get(0));
        // "-" is the message passed along with a successful answer.
        assertEquals("-", call.get(1));
        ArrayList<AppInfo> apps = (ArrayList<AppInfo>) call.get(2);
        assertEquals(6, apps.size());
        AppInfo first = apps.get(0);
        assertEquals("102", first.getAppId());
        assertEquals("Photo Frames", first.getName());
        assertEquals("example.photo.frames", first.getPackage());
        assertEquals("frames.png", first.getIcon());
        // Only the length of the registration date is checked, ten characters, so its exact value
        // does not matter.
        assertEquals(10, first.getRegDate().length());
        assertEquals(SERVER + "GetExitAdDetail.aspx?AppId=101", server.hits().get(0));
    }

    @Test
    public void appDetailGivesExitAdsOrTheServerMessage() throws Exception {
        loader.loadAppDetail("101");
        List<Object> call = awaitCall();
        assertEquals("onExitAds", call.get(0));
        assertEquals("-", call.get(1));
        ArrayList<ExitAd> exitAds = (ArrayList<ExitAd>) call.get(2);
        assertEquals(1, exitAds.size());
        assertEquals("1", exitAds.get(0).getStatus());

        loader.loadAppDetail("999");
        // An unknown app id gives the server's message and a null list in the same callback.
        assertEquals(Arrays.asList("onExitAds", "No app found.", null), awaitCall());
    }

    @Test
    public void groupAdsGiveTheCampaignAndItsKeyList() throws Exception {
        loader.loadGroupAds("7");
        List<Object> call = awaitCall();
        assertEquals("onGroupAd", call.get(0));
        assertEquals("-", call.get(1));
        assertEquals("7", call.get(3));
        GroupAd groupAd = (GroupAd) call.get(2);
        assertEquals(7, groupAd.getItems().size());
        assertEquals("Photo Frames", groupAd.getItems().get(1).getName());
        assertEquals("example.photo.frames", groupAd.getItems().get(1).getPackage());
        assertEquals("frames.png", groupAd.getItems().get(1).getIcon());
        assertEquals(SERVER + "GetGroupAdsDetail.aspx?GCampId=7", server.hits().get(0));

        loader.loadGroupAds("8");
        // An unknown group gives its message, a null group and an empty campaign id instead of the
        // requested one.
        assertEquals(Arrays.asList("onGroupAd", "No group found.", null, ""), awaitCall());
    }

    @Test
    public void hitReportReachesTheServerWithSpacesEncoded() throws Exception {
        loader.hitAdsReport("101", "102", "Exit banner");
        // The report has no listener callback, so the test polls the server's hit list instead.
        for (int i = 0; i < 1000 && server.hits().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(SERVER + "HitAdsReport.aspx?TAppId=101&HAppId=102&Remark=Exit%20banner"),
                server.hits());
        // Waits and idles once more so that a late callback would show up before the test checks
        // there was none.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void withoutNetworkEveryCallSaysSoAndNothingIsSent() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network every call answers synchronously, so the calls are removed
        // without waiting.
        shadowOf(manager).setActiveNetworkInfo(null);
        loader.loadExitAd("101");
        loader.loadAppDetail("101");
        loader.loadGroupAds("7");
        loader.hitAdsReport("101", "102", "Exit");
        for (int i = 0; i < 4; i++) {
            // All four requests report the missing network through onAppList, whichever method was
            // called.
            assertEquals(Arrays.asList("onAppList", "Network is not available.", null), calls.remove(0));
        }
        loader.openApp("101");
        assertEquals(Arrays.asList("onFirstTime", false), calls.remove(0));
        assertTrue(calls.isEmpty());
        assertTrue(server.hits().isEmpty());
        // The flag stays unset, so the next launch with a network still counts as the first.
        assertTrue(activity.getPreferences(0).getBoolean("is_first_time", true));
    }
}
