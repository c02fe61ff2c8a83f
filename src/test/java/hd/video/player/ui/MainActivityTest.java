/*
 * Checks the main screen's category pages end to end. Each test stubs the stream endpoint on
 * TestServer, builds MainActivity through Robolectric and reads the RecyclerView rows of one page.
 * A page is found through the StreamFragment whose category argument matches. The tests cover how
 * each list style is drawn, which category id a page requests, how refresh and paging merge rows,
 * and what happens offline or when the server keeps failing.
 */
package hd.video.player.ui;

import static hd.video.player.Data.article;
import static hd.video.player.Data.stream;
import static hd.video.player.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hd.video.player.App;
import hd.video.player.R;
import hd.video.player.TestServer;
import hd.video.player.model.Category;
import hd.video.player.ui.activities.MainActivity;
import hd.video.player.ui.adapters.StreamAdapter;
import hd.video.player.ui.fragments.StreamFragment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class MainActivityTest {
    private TestServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The install call is made already, so no call to the stats server is pending.
        App.getConfig().setInstallCallTimestamp(System.currentTimeMillis());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Only the activity is torn down here; the server is closed even when a test built no
            // activity.
            controller.pause().stop().destroy();
        }
        server.close();
    }

    private StreamFragment fragment(Category category) {
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            // The fragment list can hold nulls, which are skipped; the category argument is
            // matched by reference.
            if (fragment != null && fragment.getArguments().getSerializable("arg_category") == category) {
                return (StreamFragment) fragment;
            }
        }
        // An AssertionError turns a missing page into a clear test failure instead of a null
        // dereference later.
        throw new AssertionError("No page for " + category);
    }

    private View page(Category category) {
        return fragment(category).getView();
    }

    private RecyclerView list(Category category) {
        return (RecyclerView) page(category).findViewById(R.id.list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startShowsVideoStreamByListStyle() throws Exception {
        server.json("/api/237/stream", stream(article("1", 0, "No image"), article("2", 1, "Small"),
                article("3", 2, "Three"), article("4", 3, "Large"), article("5", 6, "Inline")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = list(Category.VIDEO);
        // Five articles give six rows; the sixth row has no title view.
        waitFor(() -> list.getChildCount() == 6);

        assertEquals("13", server.targets("/api/237/stream").get(0).queryParameter("category"));
        // List style 0 has no image1 and style 1 no image2, so each row's layout follows its
        // style.
        assertNull(list.getChildAt(0).findViewById(R.id.image1));
        assertNull(list.getChildAt(1).findViewById(R.id.image2));
        assertEquals("Three", title(list.getChildAt(2)));
        View inline = list.getChildAt(4);
        assertEquals("Source 5", ((TextView) inline.findViewById(R.id.source)).getText().toString());
        assertEquals("Author 5", ((TextView) inline.findViewById(R.id.author)).getText().toString());
        assertEquals("02:05", ((TextView) inline.findViewById(R.id.duration)).getText().toString());
        // Images arrive later than the rows, so the inline row's image and the style-2 row's third
        // image are awaited.
        waitFor(() -> ((ImageView) inline.findViewById(R.id.image1)).getDrawable() != null
                && ((ImageView) list.getChildAt(2).findViewById(R.id.image3)).getDrawable() != null);
        assertNull(list.getChildAt(5).findViewById(R.id.title));
    }

    @Test
    public void selectingTabLoadsItsCategory() throws Exception {
        server.json("/api/237/stream", stream(article("1", 0, "Video news")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> list(Category.VIDEO).getChildCount() > 0);
        // Re-stubbed only after the video page has its rows, so the cat story answers just the
        // second tab's request.
        server.json("/api/237/stream", stream(article("9", 0, "Cute cat")));

        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> list(Category.AWW).getChildCount() > 0);

        // The second recorded stream call belongs to the AWW page and carries that page's own
        // category id.
        assertEquals("186", server.targets("/api/237/stream").get(1).queryParameter("category"));
        assertEquals("Cute cat", title(list(Category.AWW).getChildAt(0)));
    }

    @Test
    public void refreshPutsNewRowsOnTopAndScrollingToEndAppends() throws Exception {
        // C is an inline video row with no video, image or author; A's row is reused for it.
        String bare = article("3", 0, "C").replace("\"list_style\":0", "\"list_style\":6");
        // The three answers serve the first load, the refresh and the append in turn, as the
        // counts below expect; A and B come back again on purpose.
        server.json("/api/237/stream", stream(article("1", 6, "A"), article("2", 0, "B")),
                stream(bare, article("4", 0, "D"), article("1", 6, "A")), stream(article("5", 0, "E"), article("2", 0, "B")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = list(Category.VIDEO);
        final StreamAdapter adapter = (StreamAdapter) list.getAdapter();
        // Two articles plus one trailing row give a count of 3; A's image is awaited so that row
        // holds a drawable before it is bound again.
        waitFor(() -> adapter.getItemCount() == 3 && ((ImageView) list.getChildAt(0).findViewById(R.id.image1)).getDrawable() != null);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(Category.VIDEO).findViewById(R.id.swipe_layout);
        // The refresh listener is read out of SwipeRefreshLayout's private mListener field by
        // reflection and called directly in place of a swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Worked count: C and D go on top, A is already listed and is not added again, B stays,
        // and the trailing row follows, which gives 5.
        waitFor(() -> adapter.getItemCount() == 5);
        assertEquals("C", title(list.getChildAt(0)));
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.author)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.duration)).getText().toString());
        // Binding C into the row A used must clear the author, duration and image, or A's values
        // would still show.
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.image1)).getDrawable());
        assertEquals("D", adapter.getItem(1).getTitle());
        assertEquals("A", adapter.getItem(2).getTitle());

        list.scrollToPosition(5);
        // The scroll-state callback is called by hand after scrolling to the last row, and that
        // asks for the next page.
        fragment(Category.VIDEO).onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        // E is appended and B is dropped as a duplicate; the trailing row stays last with no item,
        // which gives 6.
        waitFor(() -> adapter.getItemCount() == 6);
        assertEquals("E", adapter.getItem(4).getTitle());
        assertNull(adapter.getItem(5));

        // An answer without data leaves the list as it is.
        server.json("/api/237/stream", "{}");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestServer.settle();
        assertEquals(6, adapter.getItemCount());
    }

    @Test
    public void offlineShowsMessageAndTryAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline before it sends any
        // request.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        View page = page(Category.VIDEO);
        assertEquals(View.VISIBLE, page.findViewById(R.id.message).getVisibility());

        page.findViewById(R.id.try_again).performClick();

        assertEquals(View.VISIBLE, page.findViewById(R.id.try_again).getVisibility());
        assertEquals(App.getInstance().getString(R.string.label_no_internet), ShadowToast.getTextOfLatestToast());
        // Neither the first load nor try again reaches the server while offline; try again stays
        // visible and toasts the no-internet label.
        assertEquals(0, server.requests.size());
    }

    @Test
    public void failingServerIsRetriedOnceThenErrorShows() throws Exception {
        server.on("/api/237/stream", TestServer.failure());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(App.getInstance().getString(R.string.error_api_call), ShadowToast.getTextOfLatestToast());
        // Two stream calls show the failed call was retried once before the error toast.
        assertEquals(2, server.targets("/api/237/stream").size());

        // The screen is left while a request fails: the failure ends there, with no retry or toast.
        page(Category.VIDEO).findViewById(R.id.try_again).performClick();
        // The activity is destroyed before the third call's failure comes back.
        controller.pause().stop().destroy();
        controller = null;
        TestServer.settle();
        // The third call was made, yet the toast count stays at 1 and no fourth call follows.
        assertEquals(3, server.targets("/api/237/stream").size());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
