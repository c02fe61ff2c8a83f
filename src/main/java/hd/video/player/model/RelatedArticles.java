/*
 * Gson target for an object that lists articles under items; if that key is missing, the list
 * stays null.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RelatedArticles {
    @SerializedName("items")
    private List<Article> items;

    public List<Article> getItems() {
        return items;
    }
}
