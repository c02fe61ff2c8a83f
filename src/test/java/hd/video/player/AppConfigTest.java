/*
 * Checks AppConfig's timing rules for push notifications and for the daily call, how a server
 * answer updates its settings, and how the device id is built and kept. Every test reads and
 * writes the same App.getConfig() and default SharedPreferences in a fresh Robolectric app. So
 * each test starts with no install timestamp, no notification log and the default settings.
 */
package hd.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import hd.video.player.stats.StatsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private static final long HOUR = 60L * 60L * 1000L;
    private final AppConfig config = App.getConfig();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

    /**
     * Replaces the notification log under internal_pnts with the given timestamps joined by
     * commas. notificationsAt(5, 7) writes 5,7, and a call with no arguments writes an empty log.
     * commit() makes the write land before the next check reads it.
     */
    private void notificationsAt(long... timestamps) {
        StringBuilder value = new StringBuilder();
        for (long timestamp : timestamps) {
            value.append(value.length() == 0 ? "" : ",").append(timestamp);
        }
        prefs.edit().putString("internal_pnts", value.toString()).commit();
    }

    @Test
    public void notificationIsDueTwelveHoursAfterInstallWithinCountAndDelay() {
        long now = System.currentTimeMillis();
        // With no install timestamp nothing is due. Eleven hours after install is still too early;
        // thirteen hours is past the 12-hour mark.
        assertFalse(config.isTimeForNotification());
        config.setInstallCallTimestamp(now - 11 * HOUR);
        assertFalse(config.isTimeForNotification());

        config.setInstallCallTimestamp(now - 13 * HOUR);
        assertTrue(config.isTimeForNotification());
        // Two (npn) in the last 24 hours are enough; one older than 24 hours is dropped.
        notificationsAt(now - 25 * HOUR, now - 10 * HOUR, now - 9 * HOUR);
        assertFalse(config.isTimeForNotification());
        // The check itself rewrote the log, dropping the entry older than 24 hours and keeping the
        // other two in order.
        assertEquals(String.valueOf(now - 10 * HOUR) + "," + (now - 9 * HOUR), prefs.getString("internal_pnts", ""));
        // The next one waits dpn (300) minutes after the last.
        notificationsAt(now - 299 * 60 * 1000L);
        // 299 minutes ago falls one minute short of the 300-minute gap, while 301 minutes clears
        // it.
        assertFalse(config.isTimeForNotification());
        notificationsAt(now - 301 * 60 * 1000L);
        assertTrue(config.isTimeForNotification());
        // After a notification is logged now, the gap starts over and nothing is due.
        config.logNotification();
        assertFalse(config.isTimeForNotification());
    }

    @Test
    public void dailyCallIsDueADayAfterTheLastCall() {
        long now = System.currentTimeMillis();
        assertFalse(config.isTimeForDailyCall());
        // With no daily call made yet, the call falls due a full day after install; once a call is
        // made, it falls due a day after that call.
        config.setInstallCallTimestamp(now - 23 * HOUR);
        assertFalse(config.isTimeForDailyCall());
        config.setInstallCallTimestamp(now - 25 * HOUR);
        assertTrue(config.isTimeForDailyCall());
        config.setDailyCallTimestamp(now - HOUR);
        assertFalse(config.isTimeForDailyCall());
    }

    @Test
    public void updateKeepsOnlyNonZeroValues() {
        StatsResponse response = new StatsResponse();
        response.setDelayOfPushNotifications(45);
        config.update(response);
        // The answer left npn at zero, so the default of 2 stays, while the non-zero delay of 45
        // is taken.
        assertEquals(2, config.getNumberOfPushNotifications());
        assertEquals(45, config.getDelayOfPushNotifications());
    }

    @Test
    public void idFallsBackToDeviceAndAndroidIdThenToRandomAndIsKept() {
        Context context = App.getInstance();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei1");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android2");
        // No Play services here: the advertising id is not to be had.
        assertEquals("imei1android2", config.getId(context));

        // Clearing the stored id and both device sources forces the last fallback. Its
        // 36-character result is stored, so a second call returns it unchanged.
        config.setId("");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        String random = config.getId(context);
        assertEquals(36, random.length());
        assertEquals(random, config.getId(context));
    }
}
