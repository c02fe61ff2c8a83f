/*
 * Acts as the process-wide application object and the hub for shared actions: it holds the static
 * instance and AppConfig, opens links in a chosen browser, shares URLs to named apps with a
 * fallback to the system chooser, and posts big-picture notifications for articles. It also sends
 * install and daily reports to the stats service, each with locale, SIM country and several
 * device-setting flags. callDaily hands off to callHomeOnInstall until an install timestamp is
 * stored, and both paths run their network work on new threads. Two AtomicLong timestamps keep
 * repeat attempts of each call at least a minute apart.
 */
package hd.video.player;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import hd.video.player.model.Article;
import hd.video.player.stats.Stats;
import hd.video.player.stats.StatsClient;
import hd.video.player.stats.StatsInterface;
import hd.video.player.stats.StatsResponse;
import hd.video.player.ui.activities.ArticleActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import retrofit2.Call;
import retrofit2.Response;

public class App extends Application {
    /**
     * Set in onCreate, so getInstance and every method that reads sApp see null before the
     * application object is created.
     */
    private static App sApp;
    private static final String TAG = "ViralTube";
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String FB_PACKAGE_NAME = "com.facebook.katana";
    private static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    /**
     * Millisecond start time of the last install-call attempt; the initial 0 makes the first check
     * pass because 0 + 60000 is always below the current time.
     */
    private static AtomicLong sLastInstallCallAttempt = new AtomicLong();
    /**
     * Same one-minute guard as sLastInstallCallAttempt, but for the daily call.
     */
    private static AtomicLong sLastDailyCallAttempt = new AtomicLong();
    public static AppConfig sConfig;

    public static App getInstance() {
        return sApp;
    }
    public static AppConfig getConfig() {
        return sConfig;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance and getConfig return null until these two assignments run.
        sApp = this;
        sConfig = new AppConfig(this);


    }

    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network gives null; a network that is still connecting counts as online.
        return cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    // checks if the given app is installed
    public boolean isAppInstalled(String app) {
        PackageManager packageManager = getPackageManager();

        try {
            // The returned info is discarded; only the NameNotFoundException for a missing package
            // matters.
            packageManager.getPackageInfo(app, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }


    // returns the default browser packagename
    public static String getDefaultBrowserPackage(Context context, String url) {
        // Returns a package that both declares itself a browser and can VIEW this url; for
        // example, with VIEW handlers [a.reader, b.web, com.android.x] where a.reader is not a
        // browser, b.web is collected and com.android.x is returned at once.
        ArrayList<String> allLaunchers = new ArrayList();

        // add all installed browsers to an arrayList
        Intent allApps = new Intent(Intent.ACTION_MAIN);
        allApps.addCategory(Intent.CATEGORY_APP_BROWSER);
        List<ResolveInfo> allAppList = context.getPackageManager().queryIntentActivities(allApps, 0);

        for (int i = 0; i < allAppList.size() ; i++) {
            allLaunchers.add(allAppList.get(i).activityInfo.packageName);
        }

        Intent myApps = new Intent(Intent.ACTION_VIEW);
        myApps.setData(Uri.parse(url));
        List<ResolveInfo> myAppList = context.getPackageManager().queryIntentActivities(myApps, 0);

        List<String> browserPackages =  new ArrayList<String>();
        if (myAppList != null) {
            for (int i = 0; i < myAppList.size(); i++) {
                String packageName = myAppList.get(i).activityInfo.packageName;
                // add if and only if package exists in 'all launchers' list
                if (allLaunchers.contains(packageName)) {
                    browserPackages.add(packageName);
                    if (packageName.startsWith("com.android.")) {
                        return packageName;
                    }
                }
            }

            if (browserPackages.size() > 0) {
                return browserPackages.get(0);
            }
        }

        // Returned even when that package is absent; openLink then catches the failure of
        // startActivity and logs it.
        return "com.android.browser";
    }

    public void openLink(String link) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Pinning the package sends the link straight to that browser with no chooser.
            browserIntent.setPackage(getDefaultBrowserPackage(sApp, link));
            sApp.startActivity(browserIntent);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to open the link!", t);
        }
    }

    public void shareOnFacebook(String shareUrl) {
        Stats.articleShare();
        shareTo(FB_PACKAGE_NAME, shareUrl);
    }

    public void shareOnTwitter(String eventName, String shareUrl) {
        Stats.articleShare();
        // With the app installed the URL goes through shareTo; otherwise a web intent link is
        // opened in the browser.
        if (isAppInstalled(TWITTER_PACKAGE_NAME)) {
            shareTo(TWITTER_PACKAGE_NAME, shareUrl);
        }
        else {
            try {
                StringBuilder twitterUrlBuilder = new StringBuilder();
                // Keeps text plus URL within 140 characters: a 30-character URL with a
                // 120-character title gives 150, so the title is cut to 106 characters plus "...".
                // If the URL alone is over 136 characters, substring throws and the catch below
                // shares through the chooser.
                twitterUrlBuilder.append("https://twitter.com/intent/tweet")
                        .append("?text=").append(URLEncoder.encode(eventName.length() + shareUrl.length() > 140 ? eventName.substring(0, 140 - 4 - shareUrl.length()) + "..." : eventName, "UTF-8"))
                        .append("&url=").append(URLEncoder.encode(shareUrl, "UTF-8"));

                openLink(twitterUrlBuilder.toString());
            } catch (Throwable t) {
                // Any failure while encoding or opening falls back to the system chooser.
                shareLink(shareUrl);
            }

        }
    }

    public void shareOnWhatsapp(String shareUrl) {
        Stats.articleShare();
        shareTo(WHATSAPP_PACKAGE_NAME, shareUrl);
    }

    public void shareOnMessenger(String shareUrl) {
        Stats.articleShare();
        shareTo(MESSENGER_PACKAGE_NAME, shareUrl);
    }

    /**
     * Sends the URL directly to the first ACTION_SEND text handler whose package name starts with
     * packageName; the prefix test means any package extending that name also matches.
     */
    public void shareTo(String packageName, String shareUrl) {
        boolean success = false;
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

            List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(shareIntent, 0);
            for (final ResolveInfo app: activityList) {
                if (app.activityInfo.packageName.startsWith(packageName)) {
                    final ActivityInfo activity=app.activityInfo;
                    final ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
                    // NEW_TASK is needed here too, since startActivity runs on the application
                    // context.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setComponent(name);
                    startActivity(shareIntent);
                    success = true;
                    break;
                }
            }
        } catch (Throwable t) {
            // Ignore
        }

        // Reached when no handler matched or anything above threw, so the user can still share
        // through the chooser.
        if (!success) {
            shareLink(shareUrl);
        }
    }

    public void shareLink(String shareUrl) {
        Stats.articleShare();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        // The flags on the inner intent apply to the target activity once picked; the chooser
        // itself gets NEW_TASK below for the application context.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Always use string resources for UI text.
        Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_article));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooserIntent);
    }

    public void pushNewArticleNotification(final Article article) {
        // Runs on its own thread because loadBitmap does blocking network I/O, which Android does
        // not allow on the main thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                NotificationCompat.Builder nb = new NotificationCompat.Builder(sApp);
                nb.setSmallIcon(R.drawable.ic_whatshot_white_24dp);
                nb.setLargeIcon(((BitmapDrawable) sApp.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap());
                nb.setContentTitle(article.getSource());
                nb.setContentText(article.getTitle());
                nb.setTicker(article.getTitle());

                String bitmapUrl = null;
                // Image source priority is middle, then large, then the first entry of the image
                // list, always taking the first URL of that image.
                if (article.getMiddleImage() != null) {
                    bitmapUrl = article.getMiddleImage().getUrlList().get(0).getUrl();
                }
                else if (article.getLargeImage() != null) {
                    bitmapUrl = article.getLargeImage().getUrlList().get(0).getUrl();
                }
                else {
                    bitmapUrl = article.getImageList().get(0).getUrlList().get(0).getUrl();
                }

                // May be null when the download or decode fails, in which case the notification is
                // built with no picture.
                Bitmap bitmap_image = loadBitmap(bitmapUrl);
                NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(bitmap_image);
                s.setSummaryText(article.getTitle());

                nb.setStyle(s);

                Intent resultIntent = new Intent(sApp, ArticleActivity.class);
                resultIntent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
                resultIntent.putExtra("extra_group_id", article.getGroupId());
                resultIntent.putExtra("extra_article_id", article.getItemId());
                resultIntent.putExtra("extra_source", article.getSource());
                resultIntent.putExtra("extra_share_url", article.getShareUrl());
                resultIntent.putExtra("extra_text", article.getTitle());
                // Marks the open as coming from a notification, as opposed to an organic view
                // inside the app.
                resultIntent.putExtra("extra_organic", false);
                if (article.getVideo() != null) {
                    resultIntent.putExtra("extra_video_id", article.getVideo().getId());
                }

                // Adding the parent stack means Back from the opened article goes to
                // ArticleActivity's declared parent instead of leaving the app.
                TaskStackBuilder TSB = TaskStackBuilder.create(sApp);
                TSB.addParentStack(ArticleActivity.class);
                TSB.addNextIntent(resultIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with those of the newest article.
                PendingIntent resultPendingIntent = TSB.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                nb.setContentIntent(resultPendingIntent);
                nb.setAutoCancel(true);

                NotificationManager mNotificationManager = (NotificationManager) sApp.getSystemService(Context.NOTIFICATION_SERVICE);

                // A fixed id makes each new article notification replace the previous one instead
                // of stacking.
                mNotificationManager.notify(11121, nb.build());
                // Counted only after notify has been called without throwing.
                getConfig().logNotification();
            }
        };
        t.start();
    }

    /**
     * Blocks the calling thread until the image is downloaded and decoded; returns null on any
     * failure and always closes the stream if it was opened.
     */
    private Bitmap loadBitmap(String URL) {
        Bitmap myBitmap = null;
        InputStream in = null;
        try {
            URL url = new URL(URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            in = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to load bitmap from: " + URL, t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t2) {}
            }
        }
        return myBitmap;
    }

    /**
     * Runs in order: skips when offline, sends the install call first if it has never succeeded,
     * waits for AppConfig's daily interval, then applies the one-minute attempt guard.
     */
    public void callDaily() {
        if (isOffline())
            return;

        // A zero install timestamp means no install call has succeeded yet, so the daily report
        // waits until one does.
        if (getConfig().getInstallCallTimestamp() == 0) {
            callHomeOnInstall();
            return;
        }

        if (!getConfig().isTimeForDailyCall()) {
            // It is too early for the daily call
            return;
        }

        // Example: last attempt at 1,000,000 ms and now 1,030,000 gives 1,060,000 > now, so this
        // call returns.
        if (sLastDailyCallAttempt.get() + 60 * 1000l > System.currentTimeMillis()) {
            return;
        }

        // Stamped before the thread starts, so other callers within the next minute return at the
        // check above.
        sLastDailyCallAttempt.set(System.currentTimeMillis());

        Thread t = new Thread() {
            @Override
            public void run() {
                StatsInterface statsService = StatsClient.getClient().create(StatsInterface.class);
                ContentResolver contentResolver = getContentResolver();

                // The counters are read before the request and zeroed only after a response, so on
                // failure they keep growing until the next successful report.
                int appRunsCount = getConfig().getNumberOfAppRuns();
                int notificationsClicksCount = getConfig().getNumberOfNotificationClicks();
                int articleViewsCount = getConfig().getNumberOfOrganicArticleViews();
                int articleSharesCount = getConfig().getNumberOfOrganicArticleShares();
                int appUsageMinutes = getConfig().getAppUsageTimeMinutes();

                // Runs not opened from a notification are sent as appRunsCount -
                // notificationsClicksCount; for example, 10 runs with 3 clicks reports 7.
                Call<StatsResponse> call = statsService.callDaily(getConfig().getId(sApp), getConfig().getInstallReferrer(), getLanguage(sApp), getSIMCountry(sApp),
                        isEmulator()?1:0, isDeviceRooted()?1:0, isAdbEnabled(contentResolver)?1:0, isDevelopmentSettingsEnabled(contentResolver)?1:0, isAllowMockLocationsSettingsEnabled(contentResolver)?1:0,
                        getConfig().getNumberOfPushNotifications(), getConfig().getDelayOfPushNotifications(), notificationsClicksCount, appRunsCount - notificationsClicksCount, articleViewsCount, articleSharesCount, appUsageMinutes);
                try {
                    Response<StatsResponse> response = call.execute();
                    // Only after the call returns do the config update, timestamp and counter
                    // resets happen; an exception skips all of them, so the next allowed attempt
                    // resends.
                    if (response != null) {
                        getConfig().update(response.body());
                        getConfig().setDailyCallTimestamp(System.currentTimeMillis());
                        getConfig().setNumberOfOrganicArticleShares(0);
                        getConfig().setNumberOfOrganicArticleViews(0);
                        getConfig().setNumberOfNotificationClicks(0);
                        getConfig().setNumberOfAppRuns(0);
                        getConfig().setAppUsageTime(0L);
                    }

                } catch (Throwable t) {}
            }
        };
        t.start();
    }

    /**
     * True for 60 seconds after the last attempt started, whatever its outcome.
     */
    private boolean isInstallCallInProgress() {
        long now = System.currentTimeMillis();

        if (sLastInstallCallAttempt.get() + 60 * 1000l > now)
            return true;

        return false;
    }

    /**
     * Does nothing once an install timestamp exists, when offline, or within a minute of the last
     * attempt.
     */
    public void callHomeOnInstall() {
        if (getConfig().getInstallCallTimestamp() != 0)
            return;

        if (isOffline())
            return;

        if (isInstallCallInProgress())
            return;

        sLastInstallCallAttempt.set(System.currentTimeMillis());

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The sleeps give the install referrer time to be recorded; the second wait
                    // happens only if it is still empty after the first.
                    Thread.sleep(AppConfig.WAIT_FOR_REFERRER_DELAY1);
                } catch (Throwable t) {}

                if (TextUtils.isEmpty(getConfig().getInstallReferrer())) {
                    try {
                        Thread.sleep(AppConfig.WAIT_FOR_REFERRER_DELAY2);
                    } catch (Throwable t) {}
                }

                scheduleInstallCall();
            }
        };
        t.start();
    }

    /**
     * Blocks on call.execute, so it must run off the main thread; callHomeOnInstall invokes it
     * from its worker thread.
     */
    private void scheduleInstallCall() {
        StatsInterface statsService = StatsClient.getClient().create(StatsInterface.class);
        ContentResolver contentResolver = getContentResolver();
        Call<StatsResponse> call = statsService.callInstall(getConfig().getId(sApp), getConfig().getInstallReferrer(), getLanguage(this), getSIMCountry(this),
                isEmulator()?1:0, isDeviceRooted()?1:0, isAdbEnabled(contentResolver)?1:0, isDevelopmentSettingsEnabled(contentResolver)?1:0, isAllowMockLocationsSettingsEnabled(contentResolver)?1:0);
        try {
            Response<StatsResponse> response = call.execute();
            if (response != null) {
                getConfig().update(response.body());
                // The timestamp is set only on a response, so after a failure the install call can
                // be retried once the one-minute guard passes.
                getConfig().setInstallCallTimestamp(System.currentTimeMillis());
            }

        } catch (Throwable t) {}
    }

    /**
     * Blocking lookup; any failure, including on the main thread or without the services library,
     * yields "".
     */
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Any exception, such as a missing phone permission or no telephony service, yields "".
     */
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();

        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Each of the len characters is drawn uniformly from the 63 allowed; len 0 gives "".
     */
    public static String generateRandomId(int len) {
        String allowedChars = "abcdefghijklmnopqrstuvwxyz1234567890-ABCDEFGHIJKLMNOPQRSTUVWZYX";
        char[] characters = allowedChars.toCharArray();

        StringBuilder sb = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < len; i++) {
            char c = characters[random.nextInt(characters.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    public static String getLanguage(Context context) {
        try {
            // Keeps at most two letters, so a three-letter code such as "fil" becomes "fi"; any
            // exception gives "".
            String lang = context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US);
            if (lang.length() > 2)
                lang = lang.substring(0, 2);

            return lang.toLowerCase();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getSIMCountry(Context context) {
        try {
            // 1 preference
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // The SIM country is preferred only when it is a two-letter code.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            // 2 network country
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Throwable e) {}

        return "";
    }

    /**
     * Heuristic check: true if the build fingerprint contains "generic" or the model is
     * "google_sdk" or "sdk".
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.contains("generic") ||
                Build.MODEL.equals("google_sdk") ||
                Build.MODEL.equals("sdk");
    }

    /**
     * True for test-keys builds or when /system/app/Superuser.apk exists.
     */
    public static boolean isDeviceRooted() {
        return (Build.TAGS != null && Build.TAGS.contains("test-keys")) ||
                new File("/system/app/Superuser.apk").exists();
    }

    public static boolean isAdbEnabled(ContentResolver resolver) {
        try {
            // Reads the setting with a default of 0, so a missing value reports false, as does any
            // exception.
            return Settings.Secure.getInt(resolver, Settings.Global.ADB_ENABLED, 0) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isDevelopmentSettingsEnabled(ContentResolver resolver) {
        // Below JELLY_BEAN the setting is not read and false is reported.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                return Settings.Secure.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
            } catch (Throwable t) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isAllowMockLocationsSettingsEnabled(ContentResolver resolver) {
        try {
            // Default 0 and any exception both report false.
            return Settings.Secure.getInt(resolver,
                    Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
