package hd.video.player.stats;

import hd.video.player.App;

import java.util.concurrent.atomic.AtomicLong;

public class Stats {

    private static final AtomicLong sSessionStart = new AtomicLong();

    public static void appRun() {
        int oldAppRunsCount = App.getConfig().getNumberOfAppRuns();
        App.getConfig().setNumberOfAppRuns(oldAppRunsCount+1);
    }

    public static void startSession() {
        sSessionStart.set(System.currentTimeMillis());
    }

    public static void pauseSession() {
        long sessionLengthMs = System.currentTimeMillis() - sSessionStart.get();
        long oldAppUsageTimeMs = App.getConfig().getAppUsageTime();
        App.getConfig().setAppUsageTime(oldAppUsageTimeMs + sessionLengthMs);
    }

    public static void notificationClick() {
        int oldNotificationClicksCount = App.getConfig().getNumberOfNotificationClicks();
        App.getConfig().setNumberOfNotificationClicks(oldNotificationClicksCount+1);
    }

    public static void organicArticleView() {
        int oldOrganicArticleViewsCount = App.getConfig().getNumberOfOrganicArticleViews();
        App.getConfig().setNumberOfOrganicArticleViews(oldOrganicArticleViewsCount+1);
    }

    public static void articleShare() {
        int oldOrganicArticleSharesCount = App.getConfig().getNumberOfOrganicArticleShares();
        App.getConfig().setNumberOfOrganicArticleShares(oldOrganicArticleSharesCount+1);
    }
}
