/*
 * A broadcast receiver whose onReceive does nothing with the context or intent it gets.
 */
package hd.video.player.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
