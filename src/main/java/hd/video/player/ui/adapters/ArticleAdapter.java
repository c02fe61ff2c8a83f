/*
 * Supplies the article part of the article screen: at most two rows, the body in a web view and a
 * row of social buttons. setArticle prepares the content: a video article's content is used as a
 * URL, and a text article's content is wrapped in a full HTML page. Binding then loads one or the
 * other into the body row's web view. The adapter keeps the web view that plays a video so that
 * the host can pause it, and it blanks any web view that is recycled or replaced. Button taps go
 * to the Callback, except read-more, which expands the body and hides itself.
 */
package hd.video.player.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import hd.video.player.AppConfig;
import hd.video.player.R;
import hd.video.player.model.Article;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> implements View.OnClickListener {

	private static final int TYPE_ARTICLE = 0;
	private static final int TYPE_SOCIAL_BUTTONS = 1;
	private static final int TYPE_RELATED_ARTICLES = 2;

	private Article article;
	/**
	 * The HTML loaded into the body of a text article, or the URL of a video article.
	 */
	private String articleContent;
	private Callback callback;
	private boolean articleExpanded;
	/**
	 * The web view currently showing a video; stays null for text articles.
	 */
	protected WebView videoWebView;

	public ArticleAdapter(Callback callback) {
		this.callback = callback;
	}

	public WebView getVideoWebView() {
		return videoWebView;
	}

	/**
	 * If the article or its content is null, the exception is caught and articleContent keeps its
	 * previous value; the rows still refresh.
	 */
	public void setArticle(Article article) {
		this.article = article;
		try {
			if (this.article.getVideo() != null) {
				articleContent = article.getContent();
			} else {
				articleContent = processArticleContent(article.getContent());
			}
		} catch (Throwable e) {}
		notifyDataSetChanged();
	}

	public Article getArticle() {
		return article;
	}

	@Override
	public int getItemViewType(int position) {
		int type;
		switch (position) {
			case 0:
				type = TYPE_ARTICLE;
				break;
			case 1:
				type = TYPE_SOCIAL_BUTTONS;
				break;
			default:
				type = TYPE_RELATED_ARTICLES;
		}
		return type;
	}

	/**
	 * Only the body type gets its own layout; every other type, the button row included, uses the
	 * social-buttons layout.
	 */
	public int getLayoutId(int viewType) {
		int layoutId;
		switch (viewType) {
			case TYPE_ARTICLE:
				layoutId = R.layout.list_article_body_item;
				break;
			default:
				layoutId = R.layout.list_article_social_buttons_item;
		}
		return layoutId;
	}

	@Override
	public ArticleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
		view.setOnClickListener(this);
		ArticleViewHolder holder = new ArticleViewHolder(view);
		if (holder.likeButton != null) {
			holder.likeButton.setOnClickListener(this);
		}
		if (holder.dislikeButton != null) {
			holder.dislikeButton.setOnClickListener(this);
		}
        if (holder.twitterButton!= null) {
			holder.twitterButton.setOnClickListener(this);
		}
		if (holder.fbButton != null) {
			holder.fbButton.setOnClickListener(this);
		}
		if (holder.readMoreButton != null) {
			holder.readMoreButton.setOnClickListener(this);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final ArticleViewHolder holder, int position) {
		// Position 0 is always the body row with a web view, and position 1 the buttons row.
		if (position == 0) {
			if (article.getVideo() != null) {
				// Only one video web view is active: one that was playing and is now replaced gets
				// blanked and paused before the new one is recorded.
				if (videoWebView != holder.webView && videoWebView != null) {
					videoWebView.loadUrl("");
					videoWebView.onPause();
				}
				videoWebView = holder.webView;
				holder.webView.loadUrl(article.getContent());
				RecyclerView.LayoutParams lp =(RecyclerView.LayoutParams) holder.webView.getLayoutParams();
				lp.height = holder.webView.getContext().getResources().getDimensionPixelSize(R.dimen.youtube_video_height);
				holder.webView.setLayoutParams(lp);
			} else {
				// The asset base URL lets the page's relative stylesheet link resolve from the
				// app's assets. Until read-more is tapped, the height from the layout is kept.
				holder.webView.loadDataWithBaseURL("file:///android_asset/", articleContent, "text/html", "UTF-8", null);
				if (articleExpanded) {
					RecyclerView.LayoutParams lp =(RecyclerView.LayoutParams) holder.webView.getLayoutParams();
					lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
					holder.webView.setLayoutParams(lp);
				}
			}
		} else if (article.getVideo() != null || (holder.readMoreButton != null && articleExpanded)) {
			holder.readMoreButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewRecycled(ArticleViewHolder holder) {
		// Blanking and pausing stops a video, or its sound, that has scrolled off screen. Only
		// body rows have a web view.
		if (holder.webView != null) {
			holder.webView.loadUrl("");
			holder.webView.onPause();
		}
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		// Two rows once an article is set, none before.
		return article == null ? 0 : 2;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.read_more:
				// Rebinding every row applies the expanded state: the body switches to
				// wrap-content height and the read-more button is hidden.
				articleExpanded = true;
				notifyDataSetChanged();
				break;
			case R.id.likeButton:
				if (callback != null) {
					callback.onLikeArticle();
				}
				break;
			case R.id.dislikeButton:
				if (callback != null) {
					callback.onDislikeArticle();
				}
				break;
			case R.id.fbButton:
				if (callback != null) {
					callback.onShareFacebook();
				}
				break;
			case R.id.twitterButton:
				if (callback != null) {
					callback.onShareTwitter();
				}
				break;
		}
	}

	/**
	 * Wraps the article fragment in an XHTML page with a fixed viewport and the article
	 * stylesheet. Every "data-src" becomes "src", so those images load directly. The script goes
	 * through every anchor with class 'image', replaces its href, and appends an img taken from
	 * the anchor's origin_src attribute.
	 */
	private String processArticleContent(String content) {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" ")
				.append("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">")
				.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">")
				.append("<head>")
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />")
				.append("<title>NewsFeedr</title>")
				.append("<meta name=\"viewport\" content=\"width=device-width,shrink-to-fit=no,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no\">")
				.append("<link rel=\"stylesheet\" href=\"article.css\">")
				.append("</head>\n")
				.append("<body>\n")
				.append(content.replaceAll("data-src", "src"))
				.append("<script>var img = document.getElementsByTagName('a');for (var i = 0; i < img.length; i++) {if (img[i].className == 'image') {  img[i].setAttribute(\"href\",\"javascript:returnfalse\"); var nu = document.createElement('img');  nu.src = img[i].getAttribute('origin_src');  img[i].appendChild(nu); }}</script>")
				.append("</body>\n")
				.append("</html>\n")
		;
		return html.toString();
	}

	public interface Callback {

		void onLikeArticle();

		void onDislikeArticle();

		void onShareFacebook();

		void onShareTwitter();
	}

	/**
	 * Fields stay null when the row's layout lacks that view. A body row has the web view, and the
	 * other row has the buttons.
	 */
	public static class ArticleViewHolder extends RecyclerView.ViewHolder {

		private ImageButton likeButton;
		private ImageButton dislikeButton;
		private ImageButton twitterButton;
		private ImageButton fbButton;
		private TextView readMoreButton;
		private WebView webView;

		@SuppressLint("SetJavaScriptEnabled")
		public ArticleViewHolder(View itemView) {
			super(itemView);
			likeButton = (ImageButton) itemView.findViewById(R.id.likeButton);
			dislikeButton = (ImageButton) itemView.findViewById(R.id.dislikeButton);
			twitterButton = (ImageButton) itemView.findViewById(R.id.twitterButton);
			fbButton = (ImageButton) itemView.findViewById(R.id.fbButton);
			readMoreButton = (TextView) itemView.findViewById(R.id.read_more);
			webView = (WebView) itemView.findViewById(R.id.web_view);
			if (webView != null) {
				webView.setDrawingCacheBackgroundColor(Color.WHITE);
				webView.setFocusableInTouchMode(true);
				webView.setFocusable(true);
				webView.setDrawingCacheEnabled(false);
				webView.setWillNotCacheDrawing(true);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
					webView.setAnimationCacheEnabled(false);
					webView.setAlwaysDrawnWithCacheEnabled(false);
				}
				webView.setBackgroundColor(Color.WHITE);
				webView.setScrollbarFadingEnabled(true);
				webView.setSaveEnabled(true);
				webView.setNetworkAvailable(true);
				initWebViewSettings(webView.getSettings());
			}
		}

		/**
		 * JavaScript is on for the embedded player and the script in the wrapped page. On KitKat
		 * and later, TEXT_AUTOSIZING replaces the NARROW_COLUMNS set above; a failure to set it
		 * keeps NARROW_COLUMNS.
		 */
		private void initWebViewSettings(WebSettings webSettings) {
			webSettings.setGeolocationEnabled(false);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webSettings.setPluginState(WebSettings.PluginState.ON);
			}
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setBlockNetworkImage(false);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
				} catch (Throwable ignore) {
				}
			}
			webSettings.setUserAgentString(AppConfig.USER_AGENT);
		}
	}
}
