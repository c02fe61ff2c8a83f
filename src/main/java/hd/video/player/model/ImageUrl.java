/*
 * Gson target for one entry of a url_list, holding a single image address.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

public class ImageUrl {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
