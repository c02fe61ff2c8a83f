/*
 * Gson target for a feed answer; Data.stream builds exactly this envelope for the tests.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

public class StreamResponse {
    // The stream's data holds its articles under "items", as the related articles' data does.
    @SerializedName("data")
    private RelatedArticles data;

    public RelatedArticles getData() {
        return data;
    }
}
