/*
 * Home screen of a photo app. Its photo-frame and my-work buttons call showInterstitial with codes
 * 0 and 1, and onAdClosed turns those codes into a permission-checked gallery pick or the
 * saved-work screen. A picked image is decoded, scaled to the screen and stored in the application
 * object before the make-up editor opens. initViews fires four loader requests whose listener
 * callbacks fill adItems (six icon slots), promoApps (a rotating banner plus the grid in the exit
 * dialog shown on back press) and cachedAds. bannerRotator keeps reposting itself on bannerHandler
 * until onDestroy removes it.
 */
package vim.lab.beautycamera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.api.AdItem;
import com.a.api.AppInfo;
import com.a.api.ExitAd;
import com.a.api.GroupAd;
import com.a.api.KeyItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import vim.lab.ads.AdLoader;
import vim.lab.ads.AdPreferences;
import vim.lab.ads.AppConstants;
import vim.lab.ads.Utils;

public class MainActivity extends FragmentActivity implements OnClickListener, AdLoader.AdClosedListener {

    /**
     * Schedules bannerRotator; onDestroy removes its pending callbacks from this handler.
     */
    Handler bannerHandler = new Handler();

    /**
     * Uri returned by the gallery pick in onActivityResult, then passed to loadBitmapFromUri.
     */
    Uri pickedImageUri;

    /**
     * Built in setupNativeAds with this activity as its closed listener; onClick passes codes 0
     * and 1 to showInterstitial, and onAdClosed acts on those same two codes.
     */
    AdLoader nativeAds;

    /**
     * Display width in pixels, refreshed by readScreenSize on each scaleToScreen call.
     */
    int screenWidth;

    int screenHeight;
    ImageView downArrow, iconView1, iconView2, iconView3, iconView4, iconView5, iconView6;

    TextView label1, label2, label3, label4, label5, label6;

    ImageView appIcon;
    TextView appName;
    RelativeLayout adButtonLayout;
    RelativeLayout adLayout1, adLayout2, adLayout3, adLayout4, adLayout5, adLayout6;
    /**
     * Group-ad entries from onGroupAd with this app's own package removed and the order shuffled;
     * showAds binds at most the first six.
     */
    ArrayList<KeyItem> adItems;
    /**
     * Static and public, so the list from onAdItems outlives this activity instance; it stays null
     * until that callback runs.
     */
    public static ArrayList<AdItem> cachedAds = null;
    /**
     * App list from onAppList; it feeds the banner, the banner's click handler and the exit dialog
     * grid, and stays null until a non-null list arrives.
     */
    ArrayList<AppInfo> promoApps = null;
    /**
     * Index into promoApps of the banner app; the random start in onAppList and the modulo in
     * bannerRotator keep it within 0..size-1.
     */
    int currentIndex = 0;
    RelativeLayout rootLayout;
    /**
     * Delay between banner turns: 3000 ms at first, raised to 10000 ms by bannerRotator on its
     * fifth turn.
     */
    int rotateDelayMs = 3000;
    // android-rate keeps its click listener only through a weak reference.
    OnClickButtonListener rateListener;
    /**
     * Counts bannerRotator turns that found apps; only the value 5 has an effect.
     */
    int rotateCount = 0;
    Handler refreshHandler = new Handler();
    /**
     * Posted 10 s after the group ads first arrive; rebinding the slots issues fresh Picasso loads
     * for the same six entries.
     */
    Runnable adRefresher = new Runnable() {

        @Override
        public void run() {

            if (adItems != null && adItems.size() > 0) {
                showAds();
            }
            // Removes any other pending copy, so each post gives exactly one refresh and the
            // runnable does not repeat on its own.
            refreshHandler.removeCallbacks(adRefresher);

        }
    };
    /**
     * Loader whose Listener, set in initViews, fills adItems, promoApps, cachedAds and the
     * ads-enabled preference; hitAdsReport on it records clicks on promoted apps.
     */
    com.a.ads.AdLoader adLoader;
    /**
     * Kept in a field so the OK and No handlers dismiss the same dialog instance.
     */
    Dialog exitDialog;
    Random random = new Random();

    /**
     * Builds a new list of every entry whose package differs from ctx's package name, keeping the
     * original order and leaving the input list unchanged; an entry whose getPackage() returns
     * null throws NullPointerException at equals.
     */
    public static ArrayList<KeyItem> excludeOwnApp(Context ctx, ArrayList<KeyItem> items) {
        ArrayList<KeyItem> returnedItems = new ArrayList<KeyItem>();
        String pkgName = ctx.getPackageName();
        for (KeyItem item : items) {
            if (!item.getPackage().equals(pkgName)) {
                returnedItems.add(item);
            }
        }
        return returnedItems;
    }

    /**
     * Fills one slot from adItems[index]: it starts the icon download, sets the scrolling label
     * and stores the index on the slot so the click handler can find the entry again. The caller
     * must ensure index < adItems.size(), which showAds checks.
     */
    private void bindAdSlot(int index, ImageView iconView, TextView label, RelativeLayout slotLayout) {

        String iconImage = adItems.get(index).getIcon();
        // Only the entry's icon name varies in this image query; the rest of the address is fixed.
        String imgUrl = "http://www.photostudio.example/APICall/GetImageData.aspx?ImageName=" + iconImage + "&Type=Exit";

        Target target = new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    // The bitmap goes through Utils.resizeBitmap with 1080 before it is shown;
                    // onBitmapFailed does nothing, so a failed download leaves the view's previous
                    // image.
                    iconView.setImageBitmap(Utils.resizeBitmap(bitmap, MainActivity.this, 1080));
                }
            }
        };

        Picasso.with(MainActivity.this).load(imgUrl).into(target);
        // Picasso holds a Target weakly: the view keeps this one until its picture arrives.
        iconView.setTag(target);

        label.setText(adItems.get(index).getName());
        // A TextView set to marquee ellipsizing scrolls only while selected.
        label.setSelected(true);
        slotLayout.setTag(index);
        slotLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes from the tag rather than the captured parameter; the tag holds
                // an Integer, so toString and parseInt give back the same number.
                final int clickedIndex = Integer.parseInt(v.getTag().toString());
                String packageName = adItems.get(clickedIndex).getPackage();
                // The market: URI opens a store app when one is installed; if no activity handles
                // it, the store's web page for the same package opens in its place.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });


    }

    /**
     * Must run after setContentView, because it looks up views in activity_main. It binds the
     * banner and slot views, starts the blinking arrow, builds the loader and its listener, and
     * fires the loader's four requests.
     */
    private void initViews() {
        adButtonLayout = (RelativeLayout) findViewById(R.id.rl_btn_ads);
        appIcon = (ImageView) findViewById(R.id.img_icon);
        appName = (TextView) findViewById(R.id.txt_name);
        adButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the app the banner currently shows, so taps report and open whatever
                // bannerRotator last moved to.
                String appId = promoApps.get(currentIndex).getAppId();

                adLoader.hitAdsReport(getResources().getString(R.string.las_app_id), appId, "Exit");
                String packageName = promoApps.get(currentIndex).getPackage();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        iconView1 = (ImageView) findViewById(R.id.img_icon_1);
        iconView2 = (ImageView) findViewById(R.id.img_icon_2);
        iconView3 = (ImageView) findViewById(R.id.img_icon_3);
        iconView4 = (ImageView) findViewById(R.id.img_icon_4);
        iconView5 = (ImageView) findViewById(R.id.img_icon_5);
        iconView6 = (ImageView) findViewById(R.id.img_icon_6);

        adLayout1 = (RelativeLayout) findViewById(R.id.rl_ads_1);
        adLayout2 = (RelativeLayout) findViewById(R.id.rl_ads_2);
        adLayout3 = (RelativeLayout) findViewById(R.id.rl_ads_3);
        adLayout4 = (RelativeLayout) findViewById(R.id.rl_ads_4);
        adLayout5 = (RelativeLayout) findViewById(R.id.rl_ads_5);
        adLayout6 = (RelativeLayout) findViewById(R.id.rl_ads_6);

        label1 = (TextView) findViewById(R.id.txt_icon_1);
        label2 = (TextView) findViewById(R.id.txt_icon_2);
        label3 = (TextView) findViewById(R.id.txt_icon_3);
        label4 = (TextView) findViewById(R.id.txt_icon_4);
        label5 = (TextView) findViewById(R.id.txt_icon_5);
        label6 = (TextView) findViewById(R.id.txt_icon_6);

        downArrow = (ImageView) findViewById(R.id.img_ads_down_arror);
        Animation anim = new AlphaAnimation(1.00f, 0.00f); // Change alpha from
        // fully visible to
        // invisible
        anim.setDuration(1000); // duration - one second
        anim.setInterpolator(new LinearInterpolator()); // do not alter
        // animation
        // rate
        anim.setRepeatCount(Animation.INFINITE); // Repeat animation
        // infinitely
        anim.setRepeatMode(Animation.REVERSE); // Reverse animation at the end
        // so the icon fades
        // back in
        downArrow.startAnimation(anim);

        // Replies arrive through these callbacks as the requests complete; onMessage, onFirstTime
        // and onDetail are empty, so only the other four change state.
        adLoader = new com.a.ads.AdLoader(this, new com.a.ads.AdLoader.Listener() {

            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onGroupAd(String event, GroupAd ad, String error) {

                // A null ad or an empty item list leaves the slots hidden and schedules no
                // refresh.
                if (ad != null) {
                    adItems = ad.getItems();
                    if (adItems != null && adItems.size() > 0) {
                        // Own package is filtered out first so the app never advertises itself;
                        // the shuffle, seeded with nanoTime, gives each load a new slot order.
                        adItems = excludeOwnApp(MainActivity.this, adItems);
                        Collections.shuffle(adItems, new Random(System.nanoTime()));
                        // The slot container becomes visible only once there is at least one entry
                        // to show.
                        findViewById(R.id.ll_main_screen_ads).setVisibility(View.VISIBLE);
                        showAds();
                        // Schedules one extra showAds 10 s later through adRefresher.
                        refreshHandler.postDelayed(adRefresher, 10000);
                    }
                }

            }

            @Override
            public void onFirstTime(boolean isFirst) {

            }

            @Override
            public void onExitAds(String event, ArrayList<ExitAd> exitAds) {
                AdPreferences adPreferences = AdPreferences
                        .getInstance(MainActivity.this);

                // Only the first exit-ad entry is checked; status "0" disables ads and any other
                // value enables them. An empty list leaves the setting as it is.
                if (exitAds.isEmpty()) return;
                if (exitAds.get(0).getStatus().equals("0")) {
                    adPreferences.setAdsEnabled(false);

                } else {
                    adPreferences.setAdsEnabled(true);
                }
            }

            @Override
            public void onDetail(String error) {

            }

            @Override
            public void onAppList(String error, final ArrayList<AppInfo> appInfos) {

                // Any request made offline also reports here, without a list: keep the one loaded.
                if (appInfos == null) return;
                // Each new list replaces the previous one, and the adapter and banner read the
                // field directly.
                promoApps = appInfos;
                if (promoApps != null && promoApps.size() > 0) {
                    // Random starting app, so launches begin the banner on different entries; with
                    // 7 apps the index is 0 to 6.
                    currentIndex = random.nextInt(promoApps.size());
                    // First turn after rotateDelayMs; bannerRotator then reposts itself, and
                    // showBannerAd is first called from that turn.
                    bannerHandler.postDelayed(bannerRotator, rotateDelayMs);
                }
            }

            @Override
            public void onAdItems(String error, ArrayList<AdItem> ads, String extra) {
                // Stored as given, with no filtering and no null check.
                cachedAds = ads;

            }
        });

        // All four requests pass the app id string resource, except group ads, which use the
        // separate campaign id.
        adLoader.openApp(getResources().getString(R.string.las_app_id));
        adLoader.loadExitAd(getResources().getString(R.string.las_app_id));
        adLoader.loadAppDetail(getResources().getString(R.string.las_app_id));
        adLoader.loadGroupAds(getResources().getString(R.string.las_groupcamp_id));

    }

    /**
     * Binds slots 0..n-1 for n = min(adItems.size(), 6); with 4 entries, slots 5 and 6 keep
     * whatever they showed before.
     */
    private void showAds() {

        if (adItems.size() > 0) {
            bindAdSlot(0, iconView1, label1, adLayout1);
        }
        if (adItems.size() > 1) {
            bindAdSlot(1, iconView2, label2, adLayout2);
        }
        if (adItems.size() > 2) {
            bindAdSlot(2, iconView3, label3, adLayout3);
        }
        if (adItems.size() > 3) {
            bindAdSlot(3, iconView4, label4, adLayout4);
        }
        if (adItems.size() > 4) {
            bindAdSlot(4, iconView5, label5, adLayout5);
        }
        if (adItems.size() > 5) {
            bindAdSlot(5, iconView6, label6, adLayout6);
        }

    }

    /**
     * Sends this app's store link as plain text with the given subject, through a chooser titled
     * "send".
     */
    private void shareApp(String subject) {

        Intent shareIntent = new Intent();
        String shareBody = "http://play.google.com/store/apps/details?id=" + getPackageName();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "send"));
    }

    /**
     * Builds a new full-screen dialog each time back is pressed. OK dismisses it and finishes the
     * activity, No only dismisses it, and the app grid appears only when promoApps has entries.
     */
    private void showExitDialog() {

        // A full-screen themed dialog; touching outside does not cancel it.
        exitDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // On Android, requestFeature must come before setContentView, so this order cannot be
        // swapped.
        exitDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setContentView(R.layout.vimlab_dialog_exit);
        exitDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Window exitWindow = exitDialog.getWindow();
        TextView ok = (TextView) exitWindow.findViewById(R.id.txt_ok);
        TextView no = (TextView) exitWindow.findViewById(R.id.txt_no);

        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finish();
            }
        });

        no.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        GridView appGrid = (GridView) exitWindow.findViewById(R.id.lv_app);

        // Without any apps the list section keeps the visibility set in the layout, and no adapter
        // is attached.
        if (promoApps != null && promoApps.size() > 0) {
            exitWindow.findViewById(R.id.ll_ad_list).setVisibility(View.VISIBLE);
            appGrid.setAdapter(new MainActivity.AppListAdapter(this));
        }

        exitDialog.show();
    }

    /**
     * Grid adapter over the activity's promoApps field; every call reads the live field, so it
     * reflects the list onAppList stored last.
     */
    public class AppListAdapter extends BaseAdapter {
        Context context;

        AppListAdapter(Context context) {
            this.context = context;
        }

        public AppInfo getAd(int position) {
            return promoApps.get(position);
        }

        @Override
        public int getCount() {

            // Needs promoApps to be non-null; showExitDialog attaches this adapter only after
            // checking that it has entries.
            return promoApps.size();
        }

        @Override
        public Object getItem(int position) {

            return getAd(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        /**
         * Inflates a new item view on each call. It loads the icon, wires the store click and
         * shows a blinking new mark for apps registered fewer than 20 whole days ago.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent, so the grid supplies the layout params.
            View view = layoutInflater.inflate(R.layout.vimlab_dialog_exit_ad_single_item, null);
            AppInfo appInfo = getAd(position);

            RelativeLayout appItem = (RelativeLayout) view.findViewById(R.id.ll_app_item);
            final ImageView banner = (ImageView) view.findViewById(R.id.img_banner);

            String iconImage = appInfo.getIcon();
            String imgUrl = "http://www.photostudio.example/APICall/GetImageData.aspx?ImageName=" + iconImage + "&Type=Exit";

            Target target = new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        banner.setImageBitmap(Utils.resizeBitmap(bitmap, MainActivity.this, 1080));
                    }
                }
            };

            Picasso.with(MainActivity.this).load(imgUrl).into(target);
            // Picasso holds a Target weakly: the view keeps this one until its picture arrives.
            banner.setTag(target);

            TextView nameText = (TextView) view.findViewById(R.id.txt_name);
            nameText.setText(appInfo.getName());
            // The position is stored on the tag and read back when the item is clicked.
            appItem.setTag(position);
            appItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads from the live promoApps list, so the position is only meaningful while
                    // the list the grid was built from is still current.
                    final int clickedPosition = Integer.parseInt(v.getTag().toString());
                    String appId = promoApps.get(clickedPosition).getAppId();

                    adLoader.hitAdsReport(getResources().getString(R.string.las_app_id), appId, "Exit");
                    String packageName = promoApps.get(clickedPosition).getPackage();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }

                }
            });

            ImageView newMark = (ImageView) view.findViewById(R.id.img_ad_new_mark);

            String dateStringRegistered = appInfo.getRegDate();

            // Expects yyyy-MM-dd; text in another form throws ParseException, and the mark then
            // keeps the visibility from its layout.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            Date registeredDate = null;
            try {
                registeredDate = sdf.parse(dateStringRegistered);
                // Whole days since the registration date, using integer division by a day's ms;
                // a date registered 19.9 days ago counts as 19 and still gets the mark, and a
                // future date gives a negative count, which is also under 20.
                long diffDays = ((System.currentTimeMillis() - registeredDate.getTime()) / DateUtils.DAY_IN_MILLIS);
                if (diffDays < 20) {
                    newMark.setVisibility(View.VISIBLE);
                    Animation anim = new AlphaAnimation(1.00f, 0.00f); // Change

                    // alpha from
                    // fully
                    // visible to
                    // invisible
                    anim.setDuration(1000); // duration - one second
                    anim.setInterpolator(new LinearInterpolator());

                    // do not alter
                    // animation
                    // rate
                    anim.setRepeatCount(Animation.INFINITE); // Repeat

                    // animation
                    // infinitely
                    anim.setRepeatMode(Animation.REVERSE); // Reverse animation
                    // at the end so
                    // the icon fades
                    // back in
                    newMark.startAnimation(anim);
                } else {
                    newMark.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                // A parse failure is only logged; the item view is still returned with its name,
                // icon and click handler.
                e.printStackTrace();
            }

            return view;
        }
    }

    //for Banner rotation
    final Runnable bannerRotator = new Runnable() {

        @Override
        public void run() {
            // An empty list skips the update, but the runnable still reposts itself below.
            if (promoApps.size() > 0) {
                rotateCount++;
                // Turns run at 3, 6, 9, 12 and 15 s after the first post; the fifth turn raises
                // the delay, so the next turn comes at 25 s and later ones every 10 s.
                if (rotateCount == 5) {
                    rotateDelayMs = 10000;
                }
                // Wraps round: with 4 apps, index 3 moves to 0.
                currentIndex = (currentIndex + 1) % promoApps.size();
                showBannerAd();
            }
            // Reposts itself every time; only removeCallbacks in onDestroy stops the loop.
            bannerHandler.postDelayed(this, rotateDelayMs);
        }
    };

    /**
     * Shows the app at currentIndex, which starts at random in onAppList and moves on one app
     * each turn of bannerRotator. The name is reset only when it changes, so the marquee selection
     * is not restarted on every rotation.
     */
    private void showBannerAd() {
        //bind the view
        String iconImage = promoApps.get(currentIndex).getIcon();

        // Same image query as the ad slots, keyed by the banner app's icon name.
        String imgUrl = "http://www.photostudio.example/APICall/GetImageData.aspx?ImageName=" + iconImage + "&Type=Exit";

        Target target = new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    // The banner icon passes 2160 to resizeBitmap, while the slots and grid use
                    // 1080.
                    appIcon.setImageBitmap(Utils.resizeBitmap(bitmap, MainActivity.this, 2160));
                }
            }
        };

        Picasso.with(MainActivity.this).load(imgUrl).into(target);
        // Picasso holds a Target weakly: the view keeps this one until its picture arrives.
        appIcon.setTag(target);

        if (!(appName.getText().toString().equals(promoApps.get(currentIndex).getName()))) {
            appName.setText(promoApps.get(currentIndex).getName());
            appName.setSelected(true);
        }

    }

    /**
     * Sets up android-rate: no wait after install, at least two launches, a two-day reminder
     * interval and no later button. monitor() updates the library's launch tracking, and the call
     * after it shows the dialog only if those conditions are met.
     */
    private void showRatePrompt() {
        AppRate.with(this)
                .setInstallDays(0).setLaunchTimes(2)
                .setRemindInterval(2)
                .setShowLaterButton(false)
                .setOnClickButtonListener(rateListener = new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {

                        // Only the positive button opens the store page.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                                        + getPackageName())));
                            }
                        }


                    }
                }).monitor();
        // Called after the builder chain finishes with monitor().
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * The AdMob view and the native container go to the loader together; loadInterstitial prepares
     * the interstitial that onClick later shows with code 0 or 1.
     */
    private void setupNativeAds() {
        nativeAds = new AdLoader(this, this);
        com.google.android.gms.ads.AdView adMobView = (com.google.android.gms.ads.AdView) findViewById(R.id.adMobBView);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        nativeAds.loadBanner(adMobView, adContainer);
        nativeAds.loadInterstitial();
    }

    /**
     * Checks for read storage and write storage permissions and picks an image.
     */
    private void pickImageIfPermitted() {
        // Check for storage permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Picks only if both read and write are granted; otherwise the request path ends in
            // onRequestPermissionsResult, which picks once permission is granted.
            pickImage();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * The result returns to onActivityResult under request code 1.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
    }

    /**
     * No extras are attached; the image reaches the editor through
     * BeautyCameraApplication.selectedBitmap, which onActivityResult sets just before this call.
     */
    private void openFaceMakeUp() {
        startActivity(new Intent(this, FaceMakeUpActivity.class));

    }

    /**
     * Full display size in pixels from getSize; it is read again on each call, so a rotated screen
     * is measured anew.
     */
    private void readScreenSize() {
        final Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

    }

    private void requestStoragePermission() {
        // A rationale is shown if either storage permission was denied before; the request still
        // asks for the full AppConstants.storagePermissions set.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale, the request waits until the user taps OK on an indefinite Snackbar,
        // which needs rootLayout from onCreate.
        if (showRationale) {

            Snackbar.make(rootLayout, R.string.permission_contacts_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // request code 3 is handled in onRequestPermissionsResult
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    AppConstants.storagePermissions,
                                    3);
                        }
                    })
                    .show();
        } else {
            // Without a rationale the system dialog is requested at once, under the same code 3.
            ActivityCompat.requestPermissions(this, AppConstants.storagePermissions, 3);
        }
    }

    /**
     * Scales bmp to the screen and keeps its aspect ratio. On a 1080x1920 screen, 2160x1440 fits
     * the width and becomes 1080x720, and 800x2400 fits the height and becomes 640x1920. A small
     * 300x600 image is enlarged by 1920/600 = 3.2 to 960x1920.
     */
    public Bitmap scaleToScreen(Bitmap bmp) {
        int newWidth = 0, newHeight = 0;

        readScreenSize();

        if (bmp.getWidth() >= screenWidth) {
            newWidth = screenWidth;
            // Multiplies before dividing in integer arithmetic, so the only rounding is the final
            // truncation: 1080*1440/2160 = 720.
            newHeight = (screenWidth * bmp.getHeight()) / bmp.getWidth();
        } else if (bmp.getHeight() >= screenHeight) {
            newHeight = screenHeight;
            newWidth = (screenHeight * bmp.getWidth()) / bmp.getHeight();
        } else if (bmp.getWidth() <= screenWidth) {
            float multFactor;
            // Portrait images scale by height; landscape and square ones scale by width, so
            // 600x400 becomes 1080x720.
            if (bmp.getWidth() < bmp.getHeight()) {
                multFactor = (float) screenHeight / (float) bmp.getHeight();
            } else {
                multFactor = (float) screenWidth / (float) bmp.getWidth();
            }

            // Casting to int truncates, so a product such as 959.9 becomes 959.
            newWidth = (int) (multFactor * bmp.getWidth());
            newHeight = (int) (multFactor * bmp.getHeight());

        } else if (bmp.getHeight() <= screenHeight) {
            float multFactor;
            if (bmp.getWidth() < bmp.getHeight()) {
                multFactor = (float) screenHeight / (float) bmp.getHeight();
            } else {
                multFactor = (float) screenWidth / (float) bmp.getWidth();
            }

            newWidth = (int) (multFactor * bmp.getWidth());
            newHeight = (int) (multFactor * bmp.getHeight());

        }

        return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
    }

    /**
     * Tries three decodes in turn: the file path in the _data column of a media query, then a
     * stream from the content resolver, then a network download of the Uri string. Any exception
     * in the first step, such as a missing column, moves on to the second.
     */
    public Bitmap loadBitmapFromUri(Uri uri, Activity activity) {
        Bitmap bitmap;
        try {
            String[] projection = new String[1];
            projection[0] = "_data";
            // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
            Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            bitmap = BitmapFactory.decodeFile(cursor.getString(columnIndex), new BitmapFactory.Options());
        } catch (Exception e) {
            // A provider without a file path is read through the content resolver.
            try {
                // An IOException here, for example FileNotFoundException, moves on to the download
                // step.
                InputStream stream = activity.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException ex) {
                // The Uri string is used as a URL, which only succeeds for network addresses such
                // as an http image link.
                bitmap = downloadBitmap(uri.toString());
            }
        }

        return bitmap;
    }

    /**
     * Connects, decodes through an 8192-byte buffer and returns the bitmap. Any failure is logged
     * and returns null, and the finally block closes whichever streams were opened, whether
     * decoding succeeded or not.
     */
    public Bitmap downloadBitmap(String url) {

        Bitmap bitmap = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;

        try {
            URL imageUrl = new URL(url);

            URLConnection urlConnection = imageUrl.openConnection();

            urlConnection.connect();

            inputStream = urlConnection.getInputStream();

            bufferedInputStream = new BufferedInputStream(inputStream, 8192);

            bitmap = BitmapFactory.decodeStream(bufferedInputStream);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != bufferedInputStream)
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (null != inputStream)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return bitmap;

    }

    /**
     * Code 0 comes from the photo-frame button and leads to the permission check and pick; code 1
     * comes from my-work and opens MyWorkActivity. Other codes do nothing.
     */
    @Override
    public void onAdClosed(final int requestCode) {
        switch (requestCode) {
            case 0:
                pickImageIfPermitted();
                break;
            case 1:
                startActivity(new Intent(this, MyWorkActivity.class));
                break;
            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a code other than RESULT_OK and leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                pickedImageUri = data.getData();
                Bitmap bitmap = loadBitmapFromUri(pickedImageUri, this);
                ((BeautyCameraApplication) getApplication()).selectedBitmap = scaleToScreen(bitmap);
                // Runs after selectedBitmap is set, so the editor finds the scaled image when it
                // starts.
                openFaceMakeUp();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; only the exit dialog's OK button does.
        showExitDialog();
    }

    @Override
    public void onClick(View view) {
        // The photo-frame and my-work buttons do not act here; they show the interstitial, and
        // onAdClosed carries out the action.
        switch (view.getId()) {
            case R.id.btn_photo_frame:
                nativeAds.showInterstitial(0);
                break;
            case R.id.btn_my_work:
                nativeAds.showInterstitial(1);
                break;
            case R.id.btn_setting:
                // The popup offers rate, share and the privacy page; rate uses the same store
                // fallback as the ad clicks.
                PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                popup.getMenuInflater().inflate(R.menu.pop_up_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.rate:
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                                break;
                            case R.id.share:
                                shareApp("Let's try : ");

                                break;
                            case R.id.privacypolicy:
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://photostudio.example/privacy.html")));

                                break;

                            default:
                                break;
                        }
                        return false;
                    }
                });

                popup.show();
                break;
            case R.id.btn_more:
                try {
                    // Opens the publisher search in the store app, or the developer page on the
                    // web when no store app can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:PhotoStudio")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id=PhotoStudio")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * rootLayout is looked up first so later Snackbars have a parent. The rate prompt and native
     * ads are set up before initViews starts the loader requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootLayout = (RelativeLayout) findViewById(R.id.activity_main);
        findViewById(R.id.btn_my_work).setOnClickListener(this);
        findViewById(R.id.btn_photo_frame).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);

        showRatePrompt();
        setupNativeAds();

        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the banner loop, which would otherwise keep reposting and holding this activity
        // through the handler.
        bannerHandler.removeCallbacks(bannerRotator);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Code 3 is the one used by requestStoragePermission; Utils.verifyPermissions checks the
        // grant results. On success it continues to pickImage, and otherwise it only shows a
        // message.
        if (requestCode == 3) {
            // Check if all required permissions have been granted
            if (Utils.verifyPermissions(grantResults)) {
                Snackbar.make(rootLayout, R.string.permision_available_contacts,
                        Snackbar.LENGTH_SHORT)
                        .show();

                pickImage();
            } else {
                Snackbar.make(rootLayout, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();

            }

        } else {
            // Other request codes go to the FragmentActivity handler.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
