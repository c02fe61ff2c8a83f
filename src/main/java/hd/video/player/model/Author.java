/*
 * Gson target for the user_info object: a display name and a nested avatar whose uri names the
 * picture.
 */
package hd.video.player.model;

import com.google.gson.annotations.SerializedName;

public class Author {
    @SerializedName("name")
    private String name;

    @SerializedName("avatar")
    private Avatar avatar;

    public String getName() {
        return name;
    }

    public Avatar getAvatar() {
        return avatar;
    }
}
