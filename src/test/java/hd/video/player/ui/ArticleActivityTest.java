/*
 * Exercises the article screen the way a user reaches it: a MainActivity is built, one of its
 * stream rows is tapped, and an ArticleActivity is built from the intent that tap started.
 * TestServer answers the stream, one article's content and the related-articles call, so the
 * screens start from the same rows. The tests check how text and video bodies load, how API errors
 * show and where sharing, closing and the tweet link send the user. Started intents, toasts and
 * WebView loads are read through Robolectric shadows.
 */
package hd.video.player.ui;

import static hd.video.player.Data.article;
import static hd.video.player.Data.stream;
import static hd.video.player.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import hd.video.player.App;
import hd.video.player.R;
import hd.video.player.TestServer;
import hd.video.player.ui.activities.ArticleActivity;
import hd.video.player.ui.activities.MainActivity;
import hd.video.player.ui.dialogs.ShareDialogFragment;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ArticleActivityTest {
    private TestServer server;
    private ActivityController<MainActivity> main;
    private ActivityController<ArticleActivity> controller;
    private ArticleActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Marks the install call as made, so no stats request is mixed into the requests recorded
        // here.
        App.getConfig().setInstallCallTimestamp(System.currentTimeMillis());
        // Row 0 is a text article with list style 1 and row 1 a video article with style 6; only
        // article 1 has its content path served.
        server.json("/api/237/stream", stream(article("1", 1, "Text story"), article("2", 6, "Video story")));
        server.json("/api/237/article/content/1/g1/1/0", "{\"data\":" + article("1", 1, "Text story") + "}");
        server.json("/api/237/article/info", stream(article("7", 0, "Related one"), article("8", 0, "Related two")));
    }

    @After
    public void tearDown() throws Exception {
        // start sets both controllers together, so a non-null article screen means the main screen
        // exists too; the article screen is torn down first.
        if (controller != null) {
            controller.pause().stop().destroy();
            main.pause().stop().destroy();
        }
        server.close();
    }

    /** Taps a row of the main screen and starts the article screen it asks for. */
    private void start(int row) throws Exception {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        final RecyclerView stream = (RecyclerView) main.get().findViewById(R.id.list);
        waitFor(() -> stream.getChildCount() > row);
        stream.getChildAt(row).performClick();
        // The article screen is built from the exact intent the tapped row started, so it gets the
        // same extras a real launch would.
        controller = Robolectric.buildActivity(ArticleActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.list);
    }

    /** Starts the article screen of a row, then waits for its two rows and two related rows. */
    private void open(int row) throws Exception {
        start(row);
        waitFor(() -> list.getChildCount() >= 4);
    }

    private View button(int id) {
        // The body is child 0 and the button row child 1; the related rows follow at 2 and 3.
        return list.getChildAt(1).findViewById(id);
    }

    private static Intent nextStarted() {
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    /**
     * Registers a made-up activity named after the package plus ".Main" with the given filters, so
     * intent resolution sees the package as installed; addActivityIfNotPresent lets the same
     * package be registered again without a duplicate.
     */
    private static void install(String packageName, IntentFilter... filters) {
        ShadowPackageManager pm = shadowOf(App.getInstance().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component);
        for (IntentFilter filter : filters) {
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void textArticleShowsContentReadMoreAndRelated() throws Exception {
        open(0);
        WebView body = (WebView) list.getChildAt(0);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(body).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", loaded.baseUrl);
        assertTrue(loaded.data.contains("<link rel=\"stylesheet\" href=\"article.css\">"));
        assertTrue(loaded.data.contains("<p>Text of 1 <img src=\"http://p.example/img/in.png\"></p>"));
        // Before read more is pressed, the body has a fixed positive height instead of wrapping
        // its content.
        assertTrue(body.getLayoutParams().height > 0);

        // Read more lifts the fixed height to WRAP_CONTENT and hides its own button.
        button(R.id.read_more).performClick();
        waitFor(() -> button(R.id.read_more).getVisibility() == View.GONE);
        assertEquals(RecyclerView.LayoutParams.WRAP_CONTENT, list.getChildAt(0).getLayoutParams().height);

        assertEquals("Related one", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
        // Opening a related article starts a new screen for id 8 and finishes this one instead of
        // stacking on it.
        list.getChildAt(3).performClick();
        assertEquals("8", shadowOf(activity).getNextStartedActivity().getStringExtra(ArticleActivity.EXTRA_ARTICLE_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoArticleLoadsEmbedAndUpCloses() throws Exception {
        open(1);
        String embed = "https://www.youtube.com/embed/v2?autoplay=1&modestbranding=1";
        WebView video = (WebView) list.getChildAt(0);
        // A video body loads an embed URL with autoplay instead of HTML data, and its read more
        // button stays hidden.
        assertEquals(embed, shadowOf(video).getLastLoadedUrl());
        assertEquals(View.GONE, button(R.id.read_more).getVisibility());

        // Bound again into a new row, the video plays there, not paused.
        list.setAdapter(list.getAdapter());
        waitFor(() -> list.getChildCount() >= 4);
        WebView again = (WebView) list.getChildAt(0);
        assertNotSame(video, again);
        assertEquals(embed, shadowOf(again).getLastLoadedUrl());
        assertFalse(shadowOf(again).wasOnPauseCalled());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorAnswersShowTheErrorOrLeaveOutRelatedRows() throws Exception {
        server.on("/api/237/article/content/1/g1/1/0", new MockResponse().setResponseCode(500));
        server.on("/api/237/article/info", new MockResponse().setResponseCode(500));
        start(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(App.getInstance().getString(R.string.error_api_call), ShadowToast.getTextOfLatestToast());
        // A failed content load shows the API error toast and leaves the list with no rows at all.
        assertEquals(0, list.getChildCount());

        start(1);
        TestServer.settle();
        // Across both screens only one related call is made, with no retry; with it failing, the
        // video screen keeps just its body and button rows.
        assertEquals(1, server.targets("/api/237/article/info").size());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void buttonsShareOrClose() throws Exception {
        open(0);
        // The first button passes the article's share link to a system chooser.
        button(R.id.fbButton).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://share.example/1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Like opens the share dialog, while dislike only finishes the activity.
        button(R.id.likeButton).performClick();
        assertTrue(shareDialog().isShowing());

        button(R.id.dislikeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The dialog of the share dialog fragment, once the activity has shown it. */
    private AlertDialog shareDialog() throws Exception {
        // The dialog fragment may not be added yet right after the click, so its tag is polled
        // before its dialog is read.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("shareDialog") != null);
        return (AlertDialog) ((ShareDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("shareDialog")).getDialog();
    }

    private void choose(int option) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        AlertDialog dialog = shareDialog();
        // Options are picked by list position; the position doubles as the item id, and the
        // clicked view is left null.
        dialog.getListView().performItemClick(null, option, option);
        // Waiting for the dismissal makes sure the choice was handled before the test reads the
        // started intents.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void shareDialogSendsToTheChosenAppElseTheChooser() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        // Makes one package answer plain-text ACTION_SEND, so the share can target it directly.
        install("com.whatsapp", send);
        open(0);

        // Option 2 sends the share link straight to the installed package and counts one organic
        // article share.
        choose(2);
        Intent sent = nextStarted();
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        assertEquals("http://share.example/1", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, App.getConfig().getNumberOfOrganicArticleShares());

        choose(3);
        // Option 3 ends in a chooser, and nothing else is started after it.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        assertNull(nextStarted());
    }

    @Test
    public void tweetLinkIsCutAndOpensInTheDefaultBrowser() throws Exception {
        String url = "http://share.example/1";
        // With no browser installed, the platform browser package is returned; each install below
        // changes the answer, and the third package wins over the second once both are present.
        assertEquals("com.android.browser", App.getDefaultBrowserPackage(App.getInstance(), url));

        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_APP_BROWSER);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addDataScheme("https");
        install("com.acme.browser", main, view);
        assertEquals("com.acme.browser", App.getDefaultBrowserPackage(App.getInstance(), url));
        install("com.android.chrome", main, view);
        assertEquals("com.android.chrome", App.getDefaultBrowserPackage(App.getInstance(), url));

        // Worked case: the link is 22 characters long, so the 200-character text is cut to 136 -
        // 22 = 114 characters plus three dots, and the intent is pinned to the default browser
        // package.
        App.getInstance().shareOnTwitter(new String(new char[200]).replace('\0', 'x'), url);
        Intent tweet = nextStarted();
        assertEquals("com.android.chrome", tweet.getPackage());
        Uri link = tweet.getData();
        assertEquals("twitter.com", link.getHost());
        assertEquals(new String(new char[136 - url.length()]).replace('\0', 'x') + "...", link.getQueryParameter("text"));
        assertEquals(url, link.getQueryParameter("url"));
    }
}
