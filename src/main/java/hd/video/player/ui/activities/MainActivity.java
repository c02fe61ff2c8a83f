/*
 * Main screen: a toolbar used as the action bar and a pager of category pages backed by
 * CategoriesAdapter. Swiping to a page posts that page's category on the default EventBus. A click
 * in a StreamAdapter list opens the article screen with that article's fields. Creating the screen
 * also records an app run and asks the app for its daily call.
 */
package hd.video.player.ui.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import hd.video.player.App;
import hd.video.player.R;
import hd.video.player.events.CategorySelectedEvent;
import hd.video.player.model.Article;
import hd.video.player.stats.Stats;
import hd.video.player.ui.adapters.CategoriesAdapter;
import hd.video.player.ui.adapters.StreamAdapter;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity implements StreamAdapter.Callback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		final CategoriesAdapter adapter = new CategoriesAdapter(getSupportFragmentManager(), getApplicationContext());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// Each stream fragment loads its category when the event names it.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				EventBus.getDefault().post(new CategorySelectedEvent(adapter.getCategory(position)));
			}
		});

		// StatsTest expects the run counter to read 1 after a single create, start and resume of
		// this screen.
		Stats.appRun();
		App.getInstance().callDaily();
	}

	@Override
	public void onArticleClick(Article article) {
		// getVideo is null for an article whose JSON has no video key, and that null is passed on
		// unchanged.
		ArticleActivity.start(this, article.getGroupId(), article.getItemId(), article.getSource(), article.getShareUrl(), article.getTitle(), article.getVideo());
	}
}
