/*
 * Gson target for an answer that holds a single article under the data key.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

public class ArticleResponse {
    @SerializedName("data")
    private Article article;

    public Article getArticle() {
        return article;
    }
}
