/*
 * Persists the app's identity, install and daily-call timing, usage counters and notification
 * settings in the default SharedPreferences, and answers whether a daily call or a push
 * notification is due. Identifiers are created on first read and stored, so later reads return the
 * same value. Notification throttling uses a comma-joined list of timestamps: logNotification
 * appends the current time, and getTimestamps drops entries older than 24 hours before
 * isTimeForNotification counts them. Server stats come in through update, which overrides the
 * defaults for notification count and delay.
 */
package hd.video.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import hd.video.player.model.Category;
import hd.video.player.stats.StatsResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AppConfig
{
	public static final String USER_AGENT = "Dalvik/2.1.0 (Linux; U; Android 6.0.1; SM-G930F Build/MMB29K) NewsArticle/2.3.7";
	public static final boolean TEST = false;
	public static final long WAIT_FOR_REFERRER_DELAY1 = 6L * 1000L;		//ms
	public static final long WAIT_FOR_REFERRER_DELAY2 = 10L * 1000L;	//ms
	/**
	 * 86,400,000 ms; isTimeForDailyCall adds this to the last call time.
	 */
	public static final long DAILY_CALL_DELAY = 24L * 60L * 60L * 1000L;		//ms
	/**
	 * 43,200,000 ms that must pass after the install call timestamp before any notification is
	 * allowed.
	 */
	public static final long FIRST_NOTIFCATION_DELAY = 12L * 60L * 60L * 1000L;		//ms
	public static final Category DEFAULT_CATEGORY = Category.VIDEO;
	public static final boolean ALLOW_DUPLICATES_IN_TIMELINE = true;
	
	private static final String TAG = "AppConfig";
	  
    /**
     * Every getter and setter goes through this one preferences instance; setters use commit,
     * which writes synchronously, and its returned success flag is ignored.
     */
    private SharedPreferences prefs;
    /**
     * The same 24 hours as DAILY_CALL_DELAY, used only as the window for pruning stored
     * timestamps.
     */
    private static final long H24 = 24 * 60 * 60 * 1000;
	public static final String PREF_ID = "pref_id";
	private static final int RANDOM_ID_LENGTH = 36;
	public static final String PREF_SID = "pref_sid";
	public static final String PREF_COOKIES = "pref_cookies";
	public static final String PREF_INSTALL_REFERRER = "pref_install_referrer";
	public static final String PREF_INSTALL_CALL_TIMESTAMP = "pref_install_call_timestamp";	
	public static final String PREF_DAILY_CALL_TIMESTAMP = "pref_daily_call_timestamp";	

	/**
	 * getSID draws one entry from this pool the first time it is asked and then stores it under
	 * PREF_SID.
	 */
	private static final String[] SID = new String[]{
		"SID_PLACEHOLDER_01",
		"SID_PLACEHOLDER_02",
		"SID_PLACEHOLDER_03",
		"SID_PLACEHOLDER_04",
		"SID_PLACEHOLDER_05",
		"SID_PLACEHOLDER_06",
		"SID_PLACEHOLDER_07",
		"SID_PLACEHOLDER_08",
		"SID_PLACEHOLDER_09",
		"SID_PLACEHOLDER_10",
		"SID_PLACEHOLDER_11",
		"SID_PLACEHOLDER_12",
		"SID_PLACEHOLDER_13",
		"SID_PLACEHOLDER_14",
		"SID_PLACEHOLDER_15",
		"SID_PLACEHOLDER_16",
		"SID_PLACEHOLDER_17",
		"SID_PLACEHOLDER_18",
		"SID_PLACEHOLDER_19",
		"SID_PLACEHOLDER_20",
		"SID_PLACEHOLDER_21",
		"SID_PLACEHOLDER_22",
		"SID_PLACEHOLDER_23",
		"SID_PLACEHOLDER_24",
		"SID_PLACEHOLDER_25",
		"SID_PLACEHOLDER_26",
		"SID_PLACEHOLDER_27",
		"SID_PLACEHOLDER_28",
		"SID_PLACEHOLDER_29",
		"SID_PLACEHOLDER_30",
		"SID_PLACEHOLDER_31",
		"SID_PLACEHOLDER_32",
		"SID_PLACEHOLDER_33",
		"SID_PLACEHOLDER_34",
		"SID_PLACEHOLDER_35",
		"SID_PLACEHOLDER_36",
		"SID_PLACEHOLDER_37",
		"SID_PLACEHOLDER_38",
		"SID_PLACEHOLDER_39",
		"SID_PLACEHOLDER_40",
		"SID_PLACEHOLDER_41",
		"SID_PLACEHOLDER_42",
		"SID_PLACEHOLDER_43",
		"SID_PLACEHOLDER_44",
		"SID_PLACEHOLDER_45",
		"SID_PLACEHOLDER_46",
		"SID_PLACEHOLDER_47",
		"SID_PLACEHOLDER_48",
		"SID_PLACEHOLDER_49",
		"SID_PLACEHOLDER_50"
	};

	public AppConfig(Context context)
	{
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

	/**
	 * Returns the stored id, or on first use builds one from the advertising id, then the device
	 * id joined with the Android id, then a random 36-character id, and stores the result so later
	 * calls read it back instead of rebuilding it.
	 */
	public String getId(Context context)
	{
		String id = prefs.getString(PREF_ID, "");
		
		if (TextUtils.isEmpty(id))
		{			
			id = App.getAdvertisingId(context);
			if (TextUtils.isEmpty(id))
			{
				id = (App.getDeviceId(context) + App.getAndroidId(context));
				if (TextUtils.isEmpty(id))
					id = App.generateRandomId(RANDOM_ID_LENGTH);
			}
			
			setId(id);
		}		
		
		return id;
	}

	public void setId(String newVal) { prefs.edit().putString(PREF_ID, newVal).commit(); }
    
	public String getSID()
	{
		String sid = prefs.getString(PREF_SID, "");
		
		if (TextUtils.isEmpty(sid))
		{
			// A new Random is made on each call, but this only runs while nothing is stored, so
			// the choice is fixed after the first call.
			sid = SID[new Random().nextInt(SID.length)];
			prefs.edit().putString(PREF_SID, sid).commit();
		}
		
		return sid;
	}	
    
    public void setInstallReferrer(String newVal) { prefs.edit().putString(PREF_INSTALL_REFERRER, newVal).commit(); }
	public String getInstallReferrer() { return prefs.getString(PREF_INSTALL_REFERRER, ""); }
	    
    public long getInstallCallTimestamp() { return prefs.getLong(PREF_INSTALL_CALL_TIMESTAMP, 0); }
    public void setInstallCallTimestamp(long newVal) { prefs.edit().putLong(PREF_INSTALL_CALL_TIMESTAMP, newVal).commit(); }

    public long getDailyCallTimestamp() { return prefs.getLong(PREF_DAILY_CALL_TIMESTAMP, 0); }
    public void setDailyCallTimestamp(long newVal) { prefs.edit().putLong(PREF_DAILY_CALL_TIMESTAMP, newVal).commit(); }
	    
    /**
     * Changing these short key strings would lose access to values already stored under them.
     */
    private static final String PREF_NUMBER_OF_PUSH_NOTIFICATIONS = "npn";
    private static final int DEFAULT_NUMBER_OF_PUSH_NOTIFICATIONS = 2; 
    private static final String PREF_DELAY_OF_PUSH_NOTIFICATIONS = "dpn";
    /**
     * In minutes; 300 means at least 5 hours between notifications.
     */
    private static final int DEFAULT_DELAY_OF_PUSH_NOTIFICATIONS = 300; 
    private static final String PREF_NUMBER_OF_NOTIFICATION_CLICKS = "cpn";
    private static final String PREF_NUMBER_OF_APP_RUNS = "aro";
    private static final String PREF_NUMBER_OF_ORGANIC_ARTICLE_VIEWS = "aco";
    private static final String PREF_NUMBER_OF_ORGANIC_ARTICLE_SHARES = "aso";
    private static final String PREF_APP_USAGE_TIME = "mna";
	private static final String PREF_PUSH_NOTIFICATIONS_TIMESTAMPS = "internal_pnts";

	/**
	 * A zero in the response means keep the current value, so neither setting can be set to 0 from
	 * here; negative values are stored and make isTimeForNotification return false.
	 */
	public void update(StatsResponse response)
	{
		int val = response.getNumberOfPushNotifications();
		if (val != 0) setNumberOfPushNotifications(val);
		val = response.getDelayOfPushNotifications();
		if (val != 0) setDelayOfPushNotifications(val);
	}
	
	public int getNumberOfPushNotifications() { return prefs.getInt(PREF_NUMBER_OF_PUSH_NOTIFICATIONS, DEFAULT_NUMBER_OF_PUSH_NOTIFICATIONS); }
	private void setNumberOfPushNotifications(int newVal) { prefs.edit().putInt(PREF_NUMBER_OF_PUSH_NOTIFICATIONS, newVal).commit(); }
	public int getDelayOfPushNotifications() { return prefs.getInt(PREF_DELAY_OF_PUSH_NOTIFICATIONS, DEFAULT_DELAY_OF_PUSH_NOTIFICATIONS); }
	private void setDelayOfPushNotifications(int newVal) { prefs.edit().putInt(PREF_DELAY_OF_PUSH_NOTIFICATIONS, newVal).commit(); }
	public int getNumberOfNotificationClicks() { return prefs.getInt(PREF_NUMBER_OF_NOTIFICATION_CLICKS, 0); }
	public void setNumberOfNotificationClicks(int newVal) { prefs.edit().putInt(PREF_NUMBER_OF_NOTIFICATION_CLICKS, newVal).commit(); }		
	public int getNumberOfAppRuns() { return prefs.getInt(PREF_NUMBER_OF_APP_RUNS, 0); }
	public void setNumberOfAppRuns(int newVal) { prefs.edit().putInt(PREF_NUMBER_OF_APP_RUNS, newVal).commit(); }		
	public int getNumberOfOrganicArticleViews() { return prefs.getInt(PREF_NUMBER_OF_ORGANIC_ARTICLE_VIEWS, 0); }
	public void setNumberOfOrganicArticleViews(int newVal) { prefs.edit().putInt(PREF_NUMBER_OF_ORGANIC_ARTICLE_VIEWS, newVal).commit(); }		
	public int getNumberOfOrganicArticleShares() { return prefs.getInt(PREF_NUMBER_OF_ORGANIC_ARTICLE_SHARES, 0); }
	public void setNumberOfOrganicArticleShares(int newVal) { prefs.edit().putInt(PREF_NUMBER_OF_ORGANIC_ARTICLE_SHARES, newVal).commit(); }		
	public long getAppUsageTime() { return prefs.getLong(PREF_APP_USAGE_TIME, 0); }
	public void setAppUsageTime(long newVal) { prefs.edit().putLong(PREF_APP_USAGE_TIME, newVal).commit(); }
	
	/**
	 * Truncates, e.g. 119,999 ms gives 1.
	 */
	public int getAppUsageTimeMinutes() { return millis2Minutes(getAppUsageTime()); }


	/**
	 * Uses the last daily call time, or the install call time if no daily call is recorded, and
	 * returns false while both are 0; a last call at T becomes due once now exceeds T +
	 * 86,400,000.
	 */
	public boolean isTimeForDailyCall()
	{
		long lastCallTimestamp = getDailyCallTimestamp();
		if (lastCallTimestamp == 0) lastCallTimestamp = getInstallCallTimestamp();
		
		return (lastCallTimestamp > 0 && (lastCallTimestamp + DAILY_CALL_DELAY) < System.currentTimeMillis());
	}	
	
	/**
	 * Reading the timestamp list can also persist the removal of expired entries, so this check is
	 * not free of side effects on stored state.
	 */
	public boolean isTimeForNotification()
	{
		boolean isTime = false;
		
		long now = System.currentTimeMillis();
		
	  	long installCallTimestamp = getInstallCallTimestamp();
  	  	// Nothing is allowed before the install call is recorded, or within 12 hours of it.
  	  	if (installCallTimestamp == 0 || (installCallTimestamp + FIRST_NOTIFCATION_DELAY) > now) return false;
	  	  	
 	  	int maxNotificationsCount = getNumberOfPushNotifications();
        int delayOfPushNotificationsMinutes = getDelayOfPushNotifications();

		if (delayOfPushNotificationsMinutes >= 0 && maxNotificationsCount >= 0)
		{
			LinkedList<Long> timestamps = getTimestamps(PREF_PUSH_NOTIFICATIONS_TIMESTAMPS);
			
			// Only notifications from the last 24 hours count, because getTimestamps has already
			// dropped older ones; with the default of 2, a third one inside that window is
			// refused.
			if (timestamps.size() < maxNotificationsCount)
			{	
				// With no recent notification the last time is 0, so the delay check compares
				// against the epoch and passes.
				long lastNotificationTimestamp = (timestamps.size() > 0 ? timestamps.getLast() : 0);
				long delayMs = minutes2ms(delayOfPushNotificationsMinutes);
				
			    // With the default delay, 300 minutes is 18,000,000 ms, so a notification logged 4
			    // hours ago blocks a new one and one logged 6 hours ago does not.
			    if ((lastNotificationTimestamp + delayMs) < now) isTime = true;
			    if (!isTime) Log.w(TAG, "Too early to display notification!");
			}
		}
		
		return isTime;
	}
	
	/**
	 * Call this after a notification is shown; isTimeForNotification records nothing itself, so
	 * without this the count and delay limits never advance.
	 */
	public void logNotification()
	{
 	  	LinkedList<Long> timestamps = getTimestamps(PREF_PUSH_NOTIFICATIONS_TIMESTAMPS);
		// Appending the current time keeps the list in ascending order, which the front-only
		// pruning in getTimestamps relies on.
		timestamps.add(System.currentTimeMillis());
  	  	saveTimestamps(PREF_PUSH_NOTIFICATIONS_TIMESTAMPS, timestamps);
	}
	
	private static final String TIMESTAMPS_SEPARATOR = ",";

	// Reads the stored timestamps and drops (and persists the removal of) those older than 24h
	private LinkedList<Long> getTimestamps(String key)
	{
	  	long now = System.currentTimeMillis();
	  	long timeThreshold = now - H24;
		String timestampsStr = prefs.getString(key, "");
		// An empty stored string splits into one empty element, whose parse fails and is skipped
		// below, which gives an empty list.
		String timestampsStrArr[] = timestampsStr.split(TIMESTAMPS_SEPARATOR);
		LinkedList<Long> timestamps = new LinkedList<Long>();
	
		try
		{			
			if (timestampsStrArr.length > 0)
			{
				for (String val : timestampsStrArr)
				{
					try
					{
						timestamps.add(Long.valueOf(val));
					}
					catch (Throwable t)
					{						
					}
				}
				
				boolean removed = false;
				// Removes entries from the front only and stops at the first one inside the
				// window; an entry exactly 24 hours old counts as expired.
				while (timestamps.size() > 0 && timestamps.get(0) <= timeThreshold)
				{
					timestamps.removeFirst();
					removed = true;
				}
					
				// The list is written back only when something was dropped, so a read with nothing
				// expired does not commit.
				if (removed) saveTimestamps(key, timestamps);
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Failed to retrieve timestamps!", t);
		}		
		
		return timestamps;
	}
	
	private void saveTimestamps(String key, List<Long> timestamps)
	{
		// Two timestamps are stored as e.g. 1000,2000, and an empty list is stored as an empty
		// string.
		String val = TextUtils.join(TIMESTAMPS_SEPARATOR, timestamps);
		prefs.edit().putString(key, val).commit();
	}

	public static long minutes2ms(int minutes) { return minutes * 60 * 1000; }
	public static int millis2Minutes(long ms) { return (int) (ms / 1000 / 60); }
}
