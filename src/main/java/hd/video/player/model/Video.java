/*
 * Gson target for an article's video: an id that setId can replace, and a long duration read from
 * the duration key.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

public class Video {
    @SerializedName("id")
    private String id;

    @SerializedName("duration")
    private long duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getDuration() {
        return duration;
    }
}
