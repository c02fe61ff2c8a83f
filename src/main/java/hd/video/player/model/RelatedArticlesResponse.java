package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

public class RelatedArticlesResponse {
    @SerializedName("data")
    private RelatedArticles relatedArticles;

    public RelatedArticles getRelatedArticles() {
        return relatedArticles;
    }

    public void setRelatedArticles(RelatedArticles relatedArticles) {
        this.relatedArticles = relatedArticles;
    }
}
