package hd.video.player.stats;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface StatsInterface {

    @GET("/android/run/")
    Call<StatsResponse> callDaily(
            @Query("id") String id,
            @Query("ref") String ref,
            @Query("loc") String loc,
            @Query("geo") String geo,
            @Query("emu") int isEmulator,
            @Query("rt") int isRooted,
            @Query("adb") int usbDebugging,
            @Query("dev") int devOptions,
            @Query("mok") int allowMockLocations,
            @Query("npn") int numberOfPushNotifications,
            @Query("dpn") int delayOfPushNotifications,
            @Query("cpn") int numberOfNotificationClicks,
            @Query("aro") int numberOfOrganicAppRuns,
            @Query("aco") int numberOfOrganicArticleViews,
            @Query("aso") int numberOfOrganicArticleShares,
            @Query("mna") int appUsageTimeInMinutes);

    @GET("/android/install/")
    Call<StatsResponse> callInstall(
            @Query("id") String id,
            @Query("ref") String ref,
            @Query("loc") String loc,
            @Query("geo") String geo,
            @Query("emu") int isEmulator,
            @Query("rt") int isRooted,
            @Query("adb") int usbDebugging,
            @Query("dev") int devOptions,
            @Query("mok") int allowMockLocations);
}
