/*
 * Exercises MainActivity under Robolectric against a local AdServer that records every request URL
 * it receives. The tests cover the home buttons, the choice between banner and native ad, the
 * cross-promotion lists and icons, the rate prompt, the storage permission gate, picture picking
 * and scaling, the settings menu, the exit dialog and offline behaviour. setUp clears static
 * singletons and starts the server before each test, and tearDown stops it. Network work runs on
 * real threads, so await polls a condition while draining the main looper, letting the callbacks
 * posted there run. Results are read from started intents, views and server hits.
 */
package vim.lab.beautycamera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.a.api.AppInfo;
import com.a.api.ExitAd;
import com.a.api.KeyItem;
import com.squareup.picasso.Picasso;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import adserver.AdServer;
import vim.lab.ads.AdPreferences;
import vim.lab.ads.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of every ad API URL the tests compare with; hits(API) keeps only requests under it.
     */
    static final String API = "http://www.adserver.example/APICall/";
    /**
     * Prefix of the store intents' data; tests append the expected package name.
     */
    static final String STORE = "market://details?id=";
    AdServer server;
    /**
     * Set by launch; a second launch in one test replaces activity and controller with the new
     * ones.
     */
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The singletons of AdPreferences, android-rate and Picasso outlive a test's application.
        for (Class<?> c : new Class<?>[] {AdPreferences.class, AppRate.class, Picasso.class}) {
            reset(c);
        }
        // A new server for each test, so hits() holds only this test's requests.
        server = AdServer.start();
    }

    /**
     * Clears a static singleton by reflection: the field is "instance" in AdPreferences and
     * "singleton" in the other two classes. setAccessible lets the write past the field's access
     * modifier, and a missing field name throws and fails setUp.
     */
    static void reset(Class<?> c) throws Exception {
        Field f = c.getDeclaredField(c == AdPreferences.class ? "instance" : "singleton");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup drives the new activity through create, start and resume, so its views, listeners and
     * first requests exist on return.
     */
    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Waits for the requests on real threads and runs their callbacks on the main looper. */
    void await(BooleanSupplier done) throws Exception {
        // Gives the condition up to 2000 rounds of 10 ms, about 20 s of sleep, and stops as soon
        // as it holds; the final assert fails the test on timeout. Sleeping lets the request
        // threads progress, and idle then runs what they posted.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void awaitLists() throws Exception {
        // Both lists must be in: promoApps feeds the rotating banner and the exit grid, adItems
        // the six slots.
        await(() -> activity.promoApps != null && activity.adItems != null);
    }

    List<String> hits(String part) {
        // Matches by substring and keeps the order in which the server received the requests.
        return server.hits().stream().filter(h -> h.contains(part)).collect(Collectors.toList());
    }

    String next() {
        // Takes the next intent from the shadow's queue of started activities, so each call
        // consumes one; with none left the result is null and the call throws.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    String snackbar() {
        // The looper is drained first so that a snackbar posted by the last action is on screen
        // before its text is read.
        shadowOf(getMainLooper()).idle();
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    void goOffline() {
        // With no active network info, the activity's connectivity checks find no network.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void opensWithItsButtonsTheBannerAndTheCrossPromotion() throws Exception {
        // Garbage collections while the icons load, as on a device, must not lose them.
        Thread collector = new Thread(() -> {
            try {
                for (int i = 0; i < 100; i++) {
                    System.gc();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        });
        // Runs alongside the icon loading for at most 100 rounds of 100 ms; the interrupt below
        // ends it early through the caught exception.
        collector.start();
        launch();
        // Each of the four buttons uses the activity itself as its listener, so its onClick tells
        // them apart by id.
        for (int id : new int[] {R.id.btn_photo_frame, R.id.btn_my_work, R.id.btn_setting, R.id.btn_more}) {
            assertSame(activity, shadowOf((View) activity.findViewById(id)).getOnClickListener());
        }
        // Without the native-ad package installed, the banner shows and the native container stays
        // hidden; the next test checks the reverse.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adMobBView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.native_ad_container).getVisibility());
        await(() -> activity.adItems != null);
        int[] slots = {R.id.rl_ads_1, R.id.rl_ads_2, R.id.rl_ads_3, R.id.rl_ads_4, R.id.rl_ads_5, R.id.rl_ads_6};
        // A slot's first child is its icon and its second child is its name; an icon counts as
        // loaded once its drawable is a BitmapDrawable.
        await(() -> Arrays.stream(slots).allMatch(id -> ((ImageView) ((ViewGroup) activity.findViewById(id))
                .getChildAt(0)).getDrawable() instanceof BitmapDrawable));
        collector.interrupt();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main_screen_ads).getVisibility());
        List<String> names = new ArrayList<>();
        for (int id : slots) {
            names.add(((TextView) ((ViewGroup) activity.findViewById(id)).getChildAt(1)).getText().toString());
        }
        // Compared as sets, so the slot order is not checked, only that these six names fill the
        // six slots.
        assertEquals(new HashSet<>(Arrays.asList("Photo Frames", "Collage Maker", "Sticker Studio", "Hair Styler",
                "Text on Photo", "Blur Background")), new HashSet<>(names));
        // One image request per slot and no repeats; the next line shows that one icon comes from
        // another host.
        assertEquals(6, hits("GetImageData.aspx?ImageName=").size());
        assertTrue(server.hits().contains("http://www.photostudio.example/APICall/GetImageData.aspx?ImageName=frames.png&Type=Exit"));
        // An exact list: these four API calls, each made once, in this order.
        assertEquals(Arrays.asList(API + "OpenAppCall.aspx?AppId=101&Package=vim.lab.beautycamera",
                API + "GetExitAdDetail.aspx?AppId=101", API + "AppDetail.aspx?AppId=101",
                API + "GetGroupAdsDetail.aspx?GCampId=7"), hits(API));
    }

    @Test
    public void facebookNativeAdTakesTheBannerPlaceWhenItsAppIsInstalled() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering the package makes it show as installed to the package manager, which turns
        // on the native ad: the banner hides and the container gets one child view.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        launch();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.adMobBView).getVisibility());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.native_ad_container)).getChildCount());
    }

    @Test
    public void ratePromptComesOnTheSecondLaunchAndOpensTheStore() {
        // setUp cleared the rate library's singleton only once, so both launches in this test
        // share its state and the second counts as the second launch.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility()); // no "later"
        // The positive button opens the app's store page; idle runs the work the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(STORE + "vim.lab.beautycamera", next());
    }

    @Test
    public void photoPassesTheGatePicksAPictureAndOpensTheEditor() throws Exception {
        launch();
        // Granting storage up front lets the photo button pass the gate straight to the picker.
        shadowOf(activity.getApplication()).grantPermissions(AppConstants.storagePermissions);
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.btn_photo_frame).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        // The picker comes wrapped: the started intent carries the real ACTION_PICK intent in
        // EXTRA_INTENT.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "face.jpg");
        // A media row holding the resource's bytes gives the result a URI that resolves to a real
        // picture.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(getClass().getResourceAsStream("/face.jpg").readAllBytes());
        }
        // The result is delivered for the same intent, with request code 1, as the system would
        // deliver it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap picked = ((BeautyCameraApplication) activity.getApplication()).selectedBitmap;
        // The same file decodes 360 pixels high in the next test, so the 320 here shows the
        // picture was scaled before being stored.
        assertEquals("320x320", picked.getWidth() + "x" + picked.getHeight());
        assertEquals(FaceMakeUpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pictureIsReadFromItsUriWhenTheMediaQueryFails() throws Exception {
        launch();
        File file = new File(activity.getCacheDir(), "face.jpg");
        Files.copy(getClass().getResourceAsStream("/face.jpg"), file.toPath());
        // A file URI decodes to the resource's own height of 360 pixels, with no scaling.
        assertEquals(360, activity.loadBitmapFromUri(Uri.fromFile(file), activity).getHeight());
        // A provider that gives no file path is read through the content resolver.
        Uri content = Uri.parse("content://example.gallery/photos/1");
        // The registered stream answers reads of this URI through the content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(content, getClass().getResourceAsStream("/face.jpg"));
        assertEquals(360, activity.loadBitmapFromUri(content, activity).getHeight());
    }

    @Test
    public void storagePermissionAsksWithARationaleAndSaysWhenRefused() throws Exception {
        launch();
        // A rationale for the first permission makes the button show the snackbar and wait instead
        // of requesting.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(AppConstants.storagePermissions[0], true);
        activity.findViewById(R.id.btn_photo_frame).performClick();
        assertEquals(activity.getString(R.string.permission_contacts_rationale), snackbar());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Tapping the snackbar action sends the request, with code 3, for both storage
        // permissions.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(AppConstants.storagePermissions, request.requestedPermissions);
        // Robolectric asks through the system's permission screen.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        int denied = PackageManager.PERMISSION_DENIED;
        // With both permissions denied under code 3, the second snackbar shows and no picker
        // opens.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {denied, denied});
        assertEquals(activity.getString(R.string.permissions_not_granted), snackbar());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // 0 is PERMISSION_GRANTED; with both permissions granted, the same callback goes on to the
        // picker with request code 1.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {0, 0});
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void myWorkOpensTheGalleryAfterTheGate() {
        launch();
        // No permission is granted in this test, yet My Work is expected to reach MyWorkActivity.
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.btn_my_work).performClick();
        assertEquals(MyWorkActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    String menuClick(PopupMenu menu, int id) {
        // Calls the menu's listener directly with the item, as a tap would. For share, the chooser
        // intent is left for the caller to read; every other item is expected to start an activity
        // whose data is returned.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        return id == R.id.share ? null : next();
    }

    @Test
    public void settingsMenuRatesSharesShowsThePrivacyPageAndMoreOpensThePublisher() {
        launch();
        activity.findViewById(R.id.btn_setting).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        assertEquals(STORE + "vim.lab.beautycamera", menuClick(menu, R.id.rate));
        menuClick(menu, R.id.share);
        // Share sends the web store link as EXTRA_TEXT inside a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String web = "http://play.google.com/store/apps/details?id=vim.lab.beautycamera";
        assertEquals(web, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://photostudio.example/privacy.html", menuClick(menu, R.id.privacypolicy));
        activity.findViewById(R.id.btn_more).performClick();
        // More opens a store search for the publisher.
        assertEquals("market://search?q=pub:PhotoStudio", next());

        // Without a store app only the web page resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true) set above, Robolectric starts only intents that resolve; this
        // browser entry makes the web URL the only one that does, so rate falls back to it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals(web, menuClick(menu, R.id.rate));
    }

    @Test
    public void slotAndRotatingBannerTapsOpenTheStoreAndTheBannerTapIsReported() throws Exception {
        launch();
        awaitLists();
        // The second slot maps to adItems index 1.
        activity.findViewById(R.id.rl_ads_2).performClick();
        assertEquals(STORE + activity.adItems.get(1).getPackage(), next());

        // The banner turns by hand from its start: five turns at 3 s, then 10 s.
        activity.bannerHandler.removeCallbacks(activity.bannerRotator);
        // With the posted rotator removed, each run below is exactly one turn; the counter and
        // delay are put back to their starting values.
        activity.rotateCount = 0;
        activity.rotateDelayMs = 3000;
        TextView name = activity.findViewById(R.id.txt_name);
        List<String> shown = new ArrayList<>();
        // Turns 1 to 5 find 3000 before they run; the fifth run raises the delay, so turn 6 finds
        // 10000, and it stays there.
        for (int turn = 1; turn <= 6; turn++) {
            assertEquals(turn <= 5 ? 3000 : 10000, activity.rotateDelayMs);
            activity.bannerRotator.run();
            shown.add(name.getText().toString());
        }
        assertEquals(10000, activity.rotateDelayMs);
        // Six different names in six turns: no app repeats within them.
        assertEquals(6, new HashSet<>(shown).size());
        // The name on screen is that of promoApps at currentIndex.
        AppInfo app = activity.promoApps.get(activity.currentIndex);
        assertEquals(app.getName(), name.getText().toString());
        activity.findViewById(R.id.rl_btn_ads).performClick();
        assertEquals(STORE + app.getPackage(), next());
        // The report goes out on a request thread, so it is awaited after the store opens.
        await(() -> !hits("HitAdsReport").isEmpty());
        // TAppId is this app's id, HAppId is the tapped app's id, and the remark is Exit.
        assertEquals(API + "HitAdsReport.aspx?TAppId=101&HAppId=" + app.getAppId() + "&Remark=Exit",
                hits("HitAdsReport").get(0));
        // Leaving the screen stops the banner.
        controller.destroy();
        assertFalse(activity.bannerHandler.hasCallbacks(activity.bannerRotator));
    }

    @Test
    public void offlineTapsStillOpenTheStoreAndTheBannerTurnsOn() throws Exception {
        launch();
        awaitLists();
        // Going offline after the lists are in: the banner keeps turning from the loaded list and
        // the tap still opens the store, but no report is sent.
        goOffline();
        activity.bannerRotator.run();
        AppInfo app = activity.promoApps.get(activity.currentIndex);
        activity.findViewById(R.id.rl_btn_ads).performClick();
        assertEquals(STORE + app.getPackage(), next());
        activity.bannerRotator.run();
        assertTrue(hits("HitAdsReport").isEmpty());
    }

    @Test
    public void offlineStartSendsNothingAndTheExitDialogHasNoApps() {
        // Offline before launch, no list loads, so the slot row stays hidden, the exit dialog's
        // app list is hidden and the server sees no request at all.
        goOffline();
        launch();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_main_screen_ads).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ll_ad_list).getVisibility());
        assertTrue(server.hits().isEmpty());
    }

    @Test
    public void appStatusZeroTurnsAdsOffAndAnythingElseOn() throws Exception {
        AdPreferences prefs = AdPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Ads are off before launch, so the banner starts hidden; the server's answer then turns
        // them back on.
        prefs.setAdsEnabled(false);
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adMobBView).getVisibility());
        // The stand-in server answers status "1" for this app.
        await(prefs::isAdsEnabled);
        // Calls the loader's listener directly with one exit ad whose Status is "0", as an answer
        // from the server would arrive.
        activity.adLoader.listener.onExitAds("-", new ArrayList<>(Arrays.asList(new ExitAd("{\"Status\":\"0\"}"))));
        assertFalse(prefs.isAdsEnabled());
        // An empty list leaves the setting as it is.
        activity.adLoader.listener.onExitAds("-", new ArrayList<>());
        assertFalse(prefs.isAdsEnabled());
    }

    @Test
    public void backAsksBeforeLeavingAndShowsThePromotedApps() throws Exception {
        launch();
        awaitLists();
        // Back opens the exit dialog instead of finishing; idle lets the dialog show.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_ad_list).getVisibility());
        GridView grid = dialog.findViewById(R.id.lv_app);
        assertEquals(6, grid.getChildCount());
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Collects the names whose new mark is visible, in grid order.
            if (grid.getChildAt(i).findViewById(R.id.img_ad_new_mark).getVisibility() == View.VISIBLE) {
                marked.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Photo Frames", "Hair Styler"), marked);
        // The first grid item opens its store page and, as on the home screen, reports the tap
        // with Remark=Exit.
        grid.getChildAt(0).performClick();
        assertEquals(STORE + "example.photo.frames", next());
        await(() -> !hits("HitAdsReport").isEmpty());
        assertEquals(API + "HitAdsReport.aspx?TAppId=101&HAppId=102&Remark=Exit", hits("HitAdsReport").get(0));

        // txt_no closes the dialog and the activity stays; a second back followed by txt_ok
        // finishes it.
        dialog.findViewById(R.id.txt_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newMarkIsForAppsRegisteredLessThanTwentyDaysAgo() throws Exception {
        launch();
        // Four RegDate cases against the new mark: 19 days ago shows it, 20 days ago does not, 2
        // days ahead shows it, and a date in another format does not.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        long day = 24 * 60 * 60 * 1000L;
        activity.promoApps = new ArrayList<>();
        for (String date : new String[] {format.format(new Date(System.currentTimeMillis() - 19 * day)),
                format.format(new Date(System.currentTimeMillis() - 20 * day)),
                format.format(new Date(System.currentTimeMillis() + 2 * day)), "2.5.2017"}) {
            activity.promoApps.add(new AppInfo(new JSONObject().put("RegDate", date).toString()));
        }
        // AppListAdapter is an inner class, so it is built on the activity; getView gets no
        // recycled view and no parent.
        MainActivity.AppListAdapter adapter = activity.new AppListAdapter(activity);
        int[] mark = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < mark.length; i++) {
            assertEquals(mark[i], adapter.getView(i, null, null).findViewById(R.id.img_ad_new_mark).getVisibility());
        }
    }

    @Test
    public void scaleToScreenFitsWideAndTallPicturesAndEnlargesSmallOnes() {
        launch();
        // The screen is 320x470.
        int[][] cases = {{640, 100, 320, 50}, {100, 940, 50, 470}, {100, 235, 200, 470}, {200, 100, 320, 160}};
        for (int[] c : cases) {
            Bitmap scaled = activity.scaleToScreen(Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888));
            assertEquals(c[2] + "x" + c[3], scaled.getWidth() + "x" + scaled.getHeight());
        }
    }

    @Test
    public void excludeOwnAppDropsOnlyThisAppAndLeavesTheListAsItWas() throws Exception {
        ArrayList<KeyItem> items = new ArrayList<>();
        for (String pkg : new String[] {"example.a", "vim.lab.beautycamera", "example.b"}) {
            // Each item is built from JSON holding only its package name.
            items.add(new KeyItem(new JSONObject().put("Package", pkg).toString()));
        }
        Context context = RuntimeEnvironment.getApplication();
        // Only this app's own package is dropped, and the rest keep their order.
        assertEquals(Arrays.asList(items.get(0), items.get(2)), MainActivity.excludeOwnApp(context, items));
        // The input still has its three items, so the result is a separate list.
        assertEquals(3, items.size());
        // An empty input gives an empty result.
        assertTrue(MainActivity.excludeOwnApp(context, new ArrayList<KeyItem>()).isEmpty());
    }
}
