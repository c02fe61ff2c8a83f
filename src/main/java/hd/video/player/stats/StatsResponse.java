package hd.video.player.stats;

import com.google.gson.annotations.SerializedName;

public class StatsResponse {

    @SerializedName("npn")
    private int numberOfPushNotifications;

    @SerializedName("dpn")
    private int delayOfPushNotifications;

    public int getNumberOfPushNotifications() {
        return numberOfPushNotifications;
    }

    public void setNumberOfPushNotifications(int numberOfPushNotifications) {
        this.numberOfPushNotifications = numberOfPushNotifications;
    }

    public int getDelayOfPushNotifications() {
        return delayOfPushNotifications;
    }

    public void setDelayOfPushNotifications(int delayOfPushNotifications) {
        this.delayOfPushNotifications = delayOfPushNotifications;
    }
}
