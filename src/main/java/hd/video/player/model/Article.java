/*
 * Gson fills one feed or detail item from the JSON keys in the annotations; a key the answer lacks
 * leaves its field null, 0 or 0.0. Which image fields are filled depends on list_style. In the
 * feed Data.article builds, styles 1 and 5 carry middle_image, styles 3, 6 and 7 carry
 * large_image, and style 2 carries a three-entry image_list. Only style 6 carries a video and
 * user_info. Content and video are the only fields with setters, so they are the only ones callers
 * can replace after parsing.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Article {
    @SerializedName("group_id")
    private String groupId;

    @SerializedName("item_id")
    private String itemId;

    @SerializedName("title")
    private String title;

    @SerializedName("source")
    private String source;

    @SerializedName("share_url")
    private String shareUrl;

    @SerializedName("content")
    private String content;

    @SerializedName("list_style")
    private int listStyle;

    @SerializedName("behot_time")
    private double behotTime;

    @SerializedName("middle_image")
    private MiddleImage middleImage;

    /**
     * The large image has the same url_list shape as the middle image, so it reuses that type.
     */
    @SerializedName("large_image")
    private MiddleImage largeImage;

    @SerializedName("image_list")
    private List<MiddleImage> imageList;

    @SerializedName("video")
    private Video video;

    @SerializedName("user_info")
    private Author author;

    public String getGroupId() {
        return groupId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getListStyle() {
        return listStyle;
    }

    public double getBehotTime() {
        return behotTime;
    }

    public MiddleImage getMiddleImage() {
        return middleImage;
    }

    public MiddleImage getLargeImage() {
        return largeImage;
    }

    public List<MiddleImage> getImageList() {
        return imageList;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public Author getAuthor() {
        return author;
    }
}
