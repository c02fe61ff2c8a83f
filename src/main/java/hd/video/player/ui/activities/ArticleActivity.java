/*
 * Shows one article in a single list, followed by related articles. The article is either a text
 * article fetched from the API by group and article id, or a video article built locally from a
 * video id. onCreate sets up the toolbar, then one merged adapter with the article rows first and
 * the related rows after. It then counts the view in Stats and starts loading; related articles
 * are requested only once the article is in place. Both requests share attemptCount, which allows
 * one retry before an error toast. Ids, title and share link come only from the intent extras,
 * which are read again each time they are needed.
 */
package hd.video.player.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hd.video.player.App;
import hd.video.player.R;
import hd.video.player.api.ApiClient;
import hd.video.player.api.ApiInterface;
import hd.video.player.model.Article;
import hd.video.player.model.ArticleResponse;
import hd.video.player.model.RelatedArticlesResponse;
import hd.video.player.model.Video;
import hd.video.player.stats.Stats;
import hd.video.player.ui.adapters.ArticleAdapter;
import hd.video.player.ui.adapters.MergeRecyclerAdapter;
import hd.video.player.ui.adapters.StreamAdapter;
import hd.video.player.ui.dialogs.ShareDialogFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Response;

public class ArticleActivity extends BaseActivity implements ShareDialogFragment.Callback {

	private static final String TAG = "ArticleActivity";
	public static final String EXTRA_ORGANIC = "extra_organic";
	public static final String EXTRA_GROUP_ID = "extra_group_id";
	public static final String EXTRA_ARTICLE_ID = "extra_article_id";
	public static final String EXTRA_SHARE_URL = "extra_share_url";
	public static final String EXTRA_TEXT = "extra_text";
	public static final String EXTRA_SOURCE = "extra_source";
	public static final String EXTRA_VIDEO_ID = "extra_video_id";

	private ProgressBar progress;
	private RecyclerView list;
	private MergeRecyclerAdapter mergeAdapter;
	private ArticleAdapter articleAdapter;
	/**
	 * Shared retry counter for both requests: 0 means no retry yet, 1 means the single retry has
	 * been used.
	 */
	protected final AtomicInteger attemptCount = new AtomicInteger();
	private StreamAdapter relatedArticlesAdapter;

	/**
	 * Builds the intent that every other method of this class reads. The video id is put only when
	 * a video is given, and that switches loadArticle to the local video path. EXTRA_ORGANIC is
	 * always true here.
	 */
	public static void start(Context context, String groupId, String articleId, String source, String shareUrl, String text, Video video) {
		Intent intent = new Intent(context, ArticleActivity.class);
		intent.putExtra(EXTRA_GROUP_ID, groupId);
		intent.putExtra(EXTRA_ARTICLE_ID, articleId);
		intent.putExtra(EXTRA_SOURCE, source);
		intent.putExtra(EXTRA_SHARE_URL, shareUrl);
		intent.putExtra(EXTRA_TEXT, text);
		if (video != null) {
			intent.putExtra(EXTRA_VIDEO_ID, video.getId());
		}
		intent.putExtra(EXTRA_ORGANIC, true);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		initToolbar();
		initList();
		initStats();
		loadArticle();
	}

	/**
	 * A playing video web view is paused before the base class pauses the Stats session. The
	 * activity then finishes, so leaving a video article closes it rather than keeping it in the
	 * back stack. For a text article the web view is null, so the activity survives the pause.
	 */
	@Override
	public void onPause() {
		final WebView videoWebView = articleAdapter.getVideoWebView();
		if (videoWebView != null) {
			videoWebView.onPause();
		}
		super.onPause();
		if (videoWebView != null) {
			finish();
		}
	}

	private void initToolbar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.source)).setText(getString(R.string.app_name));
	}

	/**
	 * The merge adapter's order sets the row order: the article body and the social buttons first,
	 * then the related articles.
	 */
	private void initList() {
		progress = (ProgressBar) findViewById(R.id.progress);
		list = (RecyclerView) findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		mergeAdapter = new MergeRecyclerAdapter();
		articleAdapter = new ArticleAdapter(new ArticleAdapter.Callback() {
			@Override
			public void onLikeArticle() {
				// A like opens the same share dialog as the toolbar action, and a dislike closes
				// the article.
				onShareArticle();
			}
			@Override
			public void onDislikeArticle() {
				finish();
			}
			@Override
			public void onShareFacebook() {
				App.getInstance().shareOnFacebook(getShareUrl());
			}
			@Override
			public void onShareTwitter() {
				App.getInstance().shareOnTwitter(getArticleTitle(), getShareUrl());
			}
		});
		relatedArticlesAdapter = new StreamAdapter(new StreamAdapter.Callback() {
			@Override
			public void onArticleClick(Article article) {
				// Opens the tapped related article as a new activity and finishes this one, so
				// following related links does not pile up activities.
				ArticleActivity.start(ArticleActivity.this, article.getGroupId(), article.getItemId(), article.getSource(), article.getShareUrl(), article.getTitle(), article.getVideo());
				finish();
			}
		}, false);
		mergeAdapter.addAdapter(articleAdapter);
		mergeAdapter.addAdapter(relatedArticlesAdapter);
		list.setAdapter(mergeAdapter);
	}

	/**
	 * A missing extra also counts as organic. Intents built by start always carry true, so the
	 * notification click is counted only for an intent that sets the extra to false.
	 */
	private void initStats() {
		boolean isOrganic = getIntent().getBooleanExtra(EXTRA_ORGANIC, true);
		if (isOrganic) {
			Stats.organicArticleView();
		} else {
			Stats.notificationClick();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_article, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_share:
				onShareArticle();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void onShareArticle() {
		openShareDialog();
	}

	/**
	 * Two paths. With a video id, no request is made for the article: a local Article holds the
	 * video and an embed URL with autoplay as its content, and the related list loads at once.
	 * Otherwise the article is fetched. Example: fail, the counter goes 0→1 and loadArticle runs
	 * again; a second failure sets it back to 0, hides the progress bar and shows the toast.
	 */
	private void loadArticle() {
		progress.setVisibility(View.VISIBLE);
		// Each call, including the retry, builds a new service from the client and passes it on to
		// the related-list load.
		final ApiInterface apiService = ApiClient.getClient(App.getInstance(), true).create(ApiInterface.class);
		String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
		if (!TextUtils.isEmpty(videoId)) {
			progress.setVisibility(View.GONE);
			Article article = new Article();
			Video video = new Video();
			video.setId(videoId);
			article.setVideo(video);
			article.setContent("https://www.youtube.com/embed/" + videoId + "?autoplay=1&modestbranding=1");
			articleAdapter.setArticle(article);
			loadRelatedArticlesList(apiService);
		} else {
			Call<ArticleResponse> call = apiService.getArticle(getIntent().getStringExtra(EXTRA_GROUP_ID), getIntent().getStringExtra(EXTRA_ARTICLE_ID));
			call.enqueue(new retrofit2.Callback<ArticleResponse>() {
				@Override
				public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
					progress.setVisibility(View.GONE);
					// Any response resets the retry counter, which the related list's load uses next.
					attemptCount.set(0);
					// Retrofit gives no body for an error status: the error shows, as after a failure.
					if (response.body() == null) {
						Toast.makeText(ArticleActivity.this, R.string.error_api_call, Toast.LENGTH_SHORT).show();
						return;
					}
					Article article = response.body().getArticle();
					articleAdapter.setArticle(article);
					loadRelatedArticlesList(apiService);
				}
				@Override
				public void onFailure(Call<ArticleResponse> call, Throwable t) {
					Log.e(TAG, "Failed to retrieve data from service!", t);
					if (attemptCount.get() == 0) {
						attemptCount.set(1);
						Log.e(TAG, "Retrying...", t);
						// The retry re-enters the whole method, so it shows the progress bar and
						// reads the extras again.
						loadArticle();
					} else {
						attemptCount.set(0);
						progress.setVisibility(View.GONE);
						try {
							Toast.makeText(ArticleActivity.this, R.string.error_api_call, Toast.LENGTH_SHORT).show();
						} catch (Throwable t1) {}
					}
				}
			});
		}
	}

	/**
	 * Runs only after the article is set, so the related rows always come below it. A failure
	 * retries once through the same shared counter before showing the toast.
	 */
	private void loadRelatedArticlesList(final ApiInterface apiService) {
		Call<RelatedArticlesResponse> call = apiService.getRelatedArticles(getIntent().getStringExtra(EXTRA_GROUP_ID), getIntent().getStringExtra(EXTRA_ARTICLE_ID), 0, 1);
		call.enqueue(new retrofit2.Callback<RelatedArticlesResponse>() {
			@Override
			public void onResponse(Call<RelatedArticlesResponse> call, Response<RelatedArticlesResponse> response){
				// An error status gives no body, and an answer without data no list: no related rows then.
				if (response.body() == null || response.body().getRelatedArticles() == null) {
					return;
				}
				List<Article> relatedArticles = response.body().getRelatedArticles().getItems();
				relatedArticlesAdapter.addArticles(relatedArticles, true);
			}
			@Override
			public void onFailure(Call<RelatedArticlesResponse> call, Throwable t) {
				Log.e(TAG, "Failed to retrieve data from service!", t);
				if (attemptCount.get() == 0) {
					attemptCount.set(1);
					Log.e(TAG, "Retrying...", t);
					loadRelatedArticlesList(apiService);
				} else {
					attemptCount.set(0);
					try {
						Toast.makeText(ArticleActivity.this, R.string.error_api_call, Toast.LENGTH_SHORT).show();
					} catch (Throwable t1) {}
				}
			}
		});
	}

	/**
	 * Any earlier dialog with the same tag is removed in the same transaction, so only one share
	 * dialog shows. The back-stack entry lets Back undo the transaction, and show commits it.
	 */
	private void openShareDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("shareDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ShareDialogFragment newFragment = new ShareDialogFragment();
		newFragment.show(ft, "shareDialog");
	}

	@Override
	public String getArticleTitle() {
		return getIntent().getStringExtra(EXTRA_TEXT);
	}

	@Override
	public String getShareUrl() {
		// A video article shares its watch link, a text article the share URL it was opened with.
		String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
		return TextUtils.isEmpty(videoId) ? getIntent().getStringExtra(EXTRA_SHARE_URL) : "http://videoshare.example/watch/" + videoId;
	}
}
