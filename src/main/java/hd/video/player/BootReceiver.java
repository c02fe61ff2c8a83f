/*
 * Runs the same notification and daily-call checks as AppReceiver's user-present handler for any
 * broadcast it receives, without checking the action, and logs and swallows any exception.
 */
package hd.video.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hd.video.player.services.AppService;

public class BootReceiver extends BroadcastReceiver
{
	private static final String TAG = "BootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.d(TAG, "Boot complete event!");

	    	if (App.getConfig().isTimeForNotification() && !App.getInstance().isOffline())
			   AppService.pushNotification(context);		
	    	
			if (App.getConfig().isTimeForDailyCall())
				App.getInstance().callDaily();
	    }
	    catch (Throwable t)
	    {
	    	Log.e(TAG, "Boot receiver error!", t);
	    }  
	}
}
