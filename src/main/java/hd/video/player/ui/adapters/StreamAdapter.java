/*
 * Shows a feed of articles in a RecyclerView, with a row layout chosen for each article and an
 * optional spinner row after the last article. addArticles filters each incoming batch by title,
 * source and item id, puts it above or below the current items, then redraws the whole list.
 * getItemViewType maps each article's list style to a row type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills whichever views that layout contains. Row clicks
 * come back to the adapter, which passes the tagged article to the Callback.
 */
package hd.video.player.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hd.video.player.App;
import hd.video.player.R;
import hd.video.player.model.Article;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.ArticleViewHolder>
        implements View.OnClickListener {

    /**
     * View type codes produced by getItemViewType and turned into layouts by getLayoutId;
     * TYPE_ARTICLE_NO_IMAGE is also the fallback of both switches.
     */
    private static final int TYPE_BOTTOM_PROGRESS = 0;
    private static final int TYPE_ARTICLE_NO_IMAGE = 1;
    private static final int TYPE_ARTICLE_ONE_SMALL_IMAGE = 2;
    private static final int TYPE_ARTICLE_THREE_SMALL_IMAGES = 3;
    private static final int TYPE_ARTICLE_ONE_BIG_IMAGE = 4;
    private static final int TYPE_ARTICLE_INLINE_VIDEO = 5;

    /**
     * Display order of the articles; ids holds the item id of every stored article, so a repeated
     * id from a later page or refresh is dropped. Only addArticles changes them, and it changes
     * both together.
     */
    private final List<Article> items = new ArrayList<>();
    private final Set<String> ids = new HashSet<>();

    private Callback callback;
    /**
     * When true, getItemCount reserves one position after the articles, which getItem reports as
     * null and which becomes the spinner row.
     */
    private boolean displayBottomProgress;

    public StreamAdapter(Callback callback,
                         boolean displayBottomProgress) {
        this.callback = callback;
        this.displayBottomProgress = displayBottomProgress;
    }

    /**
     * Reads the behot time of the bottom article; needs at least one item, since on an empty list
     * get(-1) throws IndexOutOfBoundsException.
     */
    public double getLastBehotTime() {
        return items.get(items.size() - 1).getBehotTime();
    }

    public Article getItem(int pos) {
        synchronized (items) {
            // Positions at or past the article count give null instead of throwing, and the
            // spinner row relies on this.
            return pos >= items.size() ? null : items.get(pos);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (items) {
            // An empty list reports zero rows even with the spinner on, so a lone spinner never
            // shows; 10 articles with the spinner on give 11.
            if (items.isEmpty()) {
                return 0;
            } else {
                return displayBottomProgress ? items.size() + 1 : items.size();
            }
        }
    }

    private boolean isValidArticle(Article article) {
        // TextUtils.isEmpty treats null and "" alike, so either one rejects the article.
        return !TextUtils.isEmpty(article.getTitle())
                && !TextUtils.isEmpty(article.getSource());

    }

    /**
     * With top set, the new batch goes above the existing items and keeps its own order. The batch
     * is walked backwards, inserting each article at index 0. For example, existing [X] plus new
     * [A, B] gives [B, X] and then [A, B, X]. An empty list is always appended to, whatever top
     * is. An article whose item id is already in the list is skipped.
     */
    public void addArticles(List<Article> newVals, boolean top) {
        // A null or empty batch returns before locking and skips the redraw.
        if (newVals == null || newVals.isEmpty())
            return;

        synchronized (items) {
            if (items.isEmpty() || !top) {
                for (Article article : newVals) {
                    if (isValidArticle(article) && !ids.contains(article.getItemId())) {
                        items.add(article);
                        ids.add(article.getItemId());
                    }
                }
            } else {
                for (int i = newVals.size() - 1; i >= 0; --i) {
                    Article article = newVals.get(i);
                    if (isValidArticle(article) && !ids.contains(article.getItemId())) {
                        items.add(0, article);
                        ids.add(article.getItemId());
                    }
                }
            }
        }

        // Runs outside the lock and even when every article was filtered out, rebinding all
        // visible rows.
        notifyDataSetChanged();
    }

    /**
     * Unknown view types fall back to the no-image layout.
     */
    private int getLayoutId(int viewType) {
        int layoutId;
        switch (viewType) {
            case TYPE_BOTTOM_PROGRESS: {
                layoutId = R.layout.list_stream_bottom_progress_item;
                break;
            }
            case TYPE_ARTICLE_ONE_SMALL_IMAGE: {
                layoutId = R.layout.list_stream_single_small_image_item;
                break;
            }
            case TYPE_ARTICLE_THREE_SMALL_IMAGES: {
                layoutId = R.layout.list_stream_three_small_images_item;
                break;
            }
            case TYPE_ARTICLE_ONE_BIG_IMAGE: {
                layoutId = R.layout.list_stream_single_large_image_item;
                break;
            }
            case TYPE_ARTICLE_INLINE_VIDEO: {
                layoutId = R.layout.list_stream_inline_video_item;
                break;
            }
            case TYPE_ARTICLE_NO_IMAGE:
            default: {
                layoutId = R.layout.list_stream_no_image_item;
                break;
            }

        }
        return layoutId;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        Article article = getItem(position);
        // A null item means a position past the articles, which is the spinner row.
        if (article == null) {
            viewType = TYPE_BOTTOM_PROGRESS;
        } else {
            // List styles 6, then 3 and 7, then 2, then 5 and 1 select video, big image, three
            // images and one small image; any other value gets the no-image row.
            switch (article.getListStyle()) {
                case 6: {
                    viewType = TYPE_ARTICLE_INLINE_VIDEO;
                    break;
                }
                case 3:
                case 7: {
                    viewType = TYPE_ARTICLE_ONE_BIG_IMAGE;
                    break;
                }
                case 2: {
                    viewType = TYPE_ARTICLE_THREE_SMALL_IMAGES;
                    break;
                }
                case 5:
                case 1: {
                    viewType = TYPE_ARTICLE_ONE_SMALL_IMAGE;
                    break;
                }

                default: {
                    viewType = TYPE_ARTICLE_NO_IMAGE;
                    break;
                }
            }
        }
        return viewType;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        final View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(getLayoutId(viewType), viewGroup, false);
        itemView.setOnClickListener(this);
        return new ArticleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder viewHolder, int position) {
        Article article = getItem(position);
        // The tag is set before the null check, so the spinner row's tag is null and a recycled
        // view never keeps an older article as its tag.
        viewHolder.root.setTag(article);

        if (article == null)
            return;

        if (article.getTitle() == null || article.getTitle().isEmpty()) {
            Log.w("API", "EMPTY ITEM: " + article.toString());
        }

        viewHolder.title.setText(article.getTitle());
        // Layouts differ in which views they contain, and findViewById left the missing ones null,
        // so each optional view is checked.
        if (viewHolder.source != null) {
            viewHolder.source.setText(article.getSource());
        }

        // A recycled row may have shown another article, so what this one lacks is cleared.
        if (viewHolder.author != null) {
            viewHolder.author.setText(article.getAuthor() != null ? article.getAuthor().getName() : null);
        }

        if (viewHolder.duration != null) {
            viewHolder.duration.setText(article.getVideo() != null ? formatTime(article.getVideo().getDuration()) : null);
        }

        // Image order: the middle image into image1, else the large image into image1, else the
        // first three image-list entries into image1 to image3 when the layout has all three
        // slots. Each path takes the first URL of its url list, so those lists must be non-empty
        // and the image list must hold at least three entries.
        if (viewHolder.image1 != null && article.getMiddleImage() != null) {
            Glide.with(App.getInstance())
                    .load(article.getMiddleImage().getUrlList().get(0).getUrl())
                    .centerCrop()
                    .crossFade()
                    .into(viewHolder.image1);
        } else if (viewHolder.image1 != null && article.getLargeImage() != null) {
            Glide.with(App.getInstance())
                    .load(article.getLargeImage().getUrlList().get(0).getUrl())
                    .centerCrop()
                    .crossFade()
                    .into(viewHolder.image1);
        } else if (viewHolder.image1 != null && viewHolder.image2 != null
                && viewHolder.image3 != null && article.getImageList() != null) {
            Glide.with(App.getInstance())
                    .load(article.getImageList().get(0).getUrlList().get(0).getUrl())
                    .centerCrop()
                    .crossFade()
                    .into(viewHolder.image1);

            Glide.with(App.getInstance())
                    .load(article.getImageList().get(1).getUrlList().get(0).getUrl())
                    .centerCrop()
                    .crossFade()
                    .into(viewHolder.image2);

            Glide.with(App.getInstance())
                    .load(article.getImageList().get(2).getUrlList().get(0).getUrl())
                    .centerCrop()
                    .crossFade()
                    .into(viewHolder.image3);
        } else {
            // With nothing to show, pending loads are cancelled and any picture left from a
            // recycled row is removed.
            for (ImageView image : new ImageView[] {viewHolder.image1, viewHolder.image2, viewHolder.image3}) {
                if (image != null) {
                    Glide.clear(image);
                }
            }
        }

        // getAvatar() is dereferenced without a check, so any author passed here must carry an
        // avatar.
        if (viewHolder.avatar != null && article.getAuthor() != null) {
            Glide.with(App.getInstance())
                    .load(article.getAuthor().getAvatar().getUri())
                    .centerCrop()
                    .crossFade()
                    .into(viewHolder.avatar);
        } else if (viewHolder.avatar != null) {
            Glide.clear(viewHolder.avatar);
        }
    }

    /**
     * Splits seconds into whole hours, minutes within the hour and seconds within the minute;
     * hours show only when non-zero. For 3725: 1 h, 62 % 60 = 2 min, 3725 % 60 = 5 s, giving
     * "01:02:05"; 75 gives "01:15".
     */
    public static String formatTime(long timeInSeconds) {
        long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) % TimeUnit.HOURS.toMinutes(1);
        long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) % TimeUnit.MINUTES.toSeconds(1);

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    @Override
    public void onClick(View v) {
        // Only a view with id R.id.root is forwarded, and the article comes from its tag, which is
        // null for the spinner row.
        switch (v.getId()) {
            case R.id.root: {
                onArticleClick((Article) v.getTag());
                break;
            }
        }
    }

    private void onArticleClick(Article article) {
        // The adapter may have been built with a null callback, in which case clicks are dropped.
        if (callback != null) {
            callback.onArticleClick(article);
        }
    }

    public interface Callback {
        void onArticleClick(Article article);
    }

    /**
     * Holds the views of whichever layout was inflated; a field stays null when that layout has no
     * view with its id.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView title;
        TextView source;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView avatar;
        TextView author;
        TextView duration;

        public ArticleViewHolder(View itemView) {
            super(itemView);

            this.root = itemView;
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.source = (TextView) itemView.findViewById(R.id.source);
            this.image1 = (ImageView) itemView.findViewById(R.id.image1);
            this.image2 = (ImageView) itemView.findViewById(R.id.image2);
            this.image3 = (ImageView) itemView.findViewById(R.id.image3);
            this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
            this.author = (TextView) itemView.findViewById(R.id.author);
            this.duration = (TextView) itemView.findViewById(R.id.duration);
        }
    }
}
