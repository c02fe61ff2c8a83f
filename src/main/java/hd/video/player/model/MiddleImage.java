/*
 * Gson target for an image object, which reads its addresses from the url_list array.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MiddleImage {
    @SerializedName("url_list")
    private List<ImageUrl> urlList;

    public List<ImageUrl> getUrlList() {
        return urlList;
    }
}
