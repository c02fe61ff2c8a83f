/*
 * Gson target that holds the avatar picture's address, read from the uri key.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

public class Avatar {
    @SerializedName("uri")
    private String uri;

    public String getUri() {
        return uri;
    }
}
