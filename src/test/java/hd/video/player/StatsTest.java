/*
 * Exercises the app's usage counters, install call, daily call and notification path end to end,
 * with a fresh TestServer serving each test's HTTP answers. The server is built before every test
 * and closed after it. Closing waits for the app's calls, clears the proxy and frees the port, so
 * no answer spills into the next test. Each test awaits progress with waitFor, which runs the main
 * looper while the OkHttp answers arrive.
 */
package hd.video.player;

import static hd.video.player.Data.article;
import static hd.video.player.Data.stream;
import static hd.video.player.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import hd.video.player.services.AppService;
import hd.video.player.ui.activities.ArticleActivity;
import hd.video.player.ui.activities.MainActivity;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private static final long HOUR = 60L * 60L * 1000L;
    private final AppConfig config = App.getConfig();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void countersMoveAsScreensAreUsed() throws Exception {
        // A current install timestamp keeps the daily call from falling due during this test.
        config.setInstallCallTimestamp(System.currentTimeMillis());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The usage time must cover this 20 ms sleep between setup and pause, hence the check for
        // at least 20.
        Thread.sleep(20);
        main.pause().stop();
        assertEquals(1, config.getNumberOfAppRuns());
        assertTrue(config.getAppUsageTime() >= 20);

        ArticleActivity.start(main.get(), "g1", "1", "Source", "http://share.example/1", "Title", null);
        // The article screen is created from the very intent that start() launched, so its extras
        // are the ones ArticleActivity.start puts in.
        Robolectric.buildActivity(ArticleActivity.class, shadowOf(main.get()).getNextStartedActivity()).create();
        main.destroy();
        // An article opened from the main screen counts as an organic view and not as a
        // notification click; the last test shows the reverse.
        assertEquals(1, config.getNumberOfOrganicArticleViews());
        assertEquals(0, config.getNumberOfNotificationClicks());
    }

    @Test
    public void referrerThenInstallCallOnFirstRun() throws Exception {
        App.getInstance().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        // The referrer must be stored before the first run, because that run's install call has to
        // carry it.
        waitFor(() -> "utm_source=ads".equals(config.getInstallReferrer()));
        server.json("/android/install/", "{\"npn\":4,\"dpn\":30}");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The install call has finished once its timestamp is set.
        waitFor(() -> config.getInstallCallTimestamp() != 0);
        main.pause().stop().destroy();

        HttpUrl call = server.targets("/android/install/").get(0);
        assertEquals("videoshare.example", call.host());
        assertEquals(config.getId(App.getInstance()), call.queryParameter("id"));
        assertEquals("utm_source=ads", call.queryParameter("ref"));
        assertEquals("en", call.queryParameter("loc"));
        assertEquals("0", call.queryParameter("adb"));
        // The parameters must appear in exactly this order.
        assertEquals("[id, ref, loc, geo, emu, rt, adb, dev, mok]", call.queryParameterNames().toString());
        // The npn and dpn from the answer replace the stored settings.
        assertEquals(4, config.getNumberOfPushNotifications());
        assertEquals(30, config.getDelayOfPushNotifications());
    }

    @Test
    public void dailyCallSendsCountersThenResetsThem() throws Exception {
        // An install 25 hours back makes the daily call due, and these counters give it known
        // values to send.
        config.setInstallCallTimestamp(System.currentTimeMillis() - 25 * HOUR);
        config.setNumberOfAppRuns(3);
        config.setNumberOfNotificationClicks(1);
        config.setNumberOfOrganicArticleViews(4);
        config.setNumberOfOrganicArticleShares(2);
        config.setAppUsageTime(5 * 60 * 1000L);
        server.json("/android/run/", "{\"npn\":6,\"dpn\":0}");

        App.getInstance().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The usage time is the last value the call resets.
        waitFor(() -> config.getDailyCallTimestamp() != 0 && config.getAppUsageTime() == 0);

        HttpUrl call = server.targets("/android/run/").get(0);
        // The npn and dpn sent are the settings from before this answer, the defaults 2 and 300. A
        // usage time of 300000 ms goes out as mna 5, counted in minutes.
        assertEquals("2", call.queryParameter("npn"));
        assertEquals("300", call.queryParameter("dpn"));
        assertEquals("1", call.queryParameter("cpn"));
        assertEquals("2", call.queryParameter("aro"));
        assertEquals("4", call.queryParameter("aco"));
        assertEquals("2", call.queryParameter("aso"));
        assertEquals("5", call.queryParameter("mna"));
        assertEquals(0, config.getNumberOfAppRuns() + config.getNumberOfNotificationClicks()
                + config.getNumberOfOrganicArticleViews() + config.getNumberOfOrganicArticleShares());
        assertEquals(0, config.getAppUsageTime());
        assertEquals(6, config.getNumberOfPushNotifications());
        // The answer's npn of 6 is taken, while its dpn of 0 leaves 300 in place, because update
        // keeps only non-zero values.
        assertEquals(300, config.getDelayOfPushNotifications());

        // A second attempt within a minute sends nothing, even when a call is due.
        config.setDailyCallTimestamp(System.currentTimeMillis() - 25 * HOUR);
        App.getInstance().callDaily();
        // The 300 ms pause gives any call time to reach the server before the requests are
        // counted.
        Thread.sleep(300);
        assertEquals(1, server.targets("/android/run/").size());
    }

    @Test
    public void userPresentWhenDuePostsArticleNotification() throws Exception {
        // Thirteen hours after install, with an empty notification log, a notification is due.
        config.setInstallCallTimestamp(System.currentTimeMillis() - 13 * HOUR);
        String picked = article("3", 3, "Big news");
        // The feed starts with one plain style-0 article followed by seven copies of a style-3
        // one. The assertions below show that the style-3 article is the one posted.
        server.json("/api/237/stream", stream(article("0", 0, "Plain"), picked, picked, picked, picked, picked, picked, picked));

        App.getInstance().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Running the main looper lets the USER_PRESENT handling start AppService, and the test
        // then runs that service's intent by hand.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(AppService.ACTION_PUSH_NOTIFICATION, service.getAction());
        Robolectric.buildIntentService(AppService.class, service).create().handleIntent();
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);

        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Source 3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Big news", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // The notification's picture is the article's large image, fetched once through the /img/
        // route.
        assertEquals(1, server.targets("/img/3.png").size());
        // A tap opens a two-intent stack: MainActivity first, then the article screen carrying the
        // article's extras.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent open = stack[1];
        assertEquals("g3", open.getStringExtra(ArticleActivity.EXTRA_GROUP_ID));
        assertEquals("http://share.example/3", open.getStringExtra(ArticleActivity.EXTRA_SHARE_URL));
        assertEquals("Big news", open.getStringExtra(ArticleActivity.EXTRA_TEXT));

        Robolectric.buildActivity(ArticleActivity.class, open).create();
        // Opened from the notification, the article counts as a click and not as an organic view.
        assertEquals(1, config.getNumberOfNotificationClicks());
        assertEquals(0, config.getNumberOfOrganicArticleViews());
    }
}
