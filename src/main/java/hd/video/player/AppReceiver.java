/*
 * Handles broadcasts by substring-matching the action. A user-present event may push a
 * notification and may trigger the daily call. An install-referrer event stores the referrer extra
 * through AppConfig. Any exception, including one from a null action, is logged and swallowed.
 */
package hd.video.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hd.video.player.services.AppService;

public class AppReceiver extends BroadcastReceiver
{
	private static final String TAG = "AppReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{

		try
		{
	    	String action = intent.getAction();
	    	
	    	if (action.contains("USER_PRESENT")) onUserPresentEvent(context);
	    	else if (action.contains("INSTALL_REFERRER")) onInstallReferrerEvent(intent);
	    }
	    catch (Throwable t)
	    {
	    	Log.e(TAG, "Failed to process event!", t);
	    }
	}
	
	private void onUserPresentEvent(Context context)
	{			    				
    	// A notification is pushed only when the config allows it and the app is not offline; the
    	// daily-call check runs regardless of that outcome.
    	if (App.getConfig().isTimeForNotification() && !App.getInstance().isOffline())
			   AppService.pushNotification(context);

		if (App.getConfig().isTimeForDailyCall())
			App.getInstance().callDaily();
	}	
	
	private static void onInstallReferrerEvent(Intent intent)	
	{
    	String referrer = intent.getStringExtra("referrer");		    	
    	App.getConfig().setInstallReferrer(referrer);
 	}	
}
