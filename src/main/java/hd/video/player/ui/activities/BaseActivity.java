/*
 * Every activity that extends this one starts a Stats session on resume and pauses it on pause,
 * after the framework's own call.
 */
package hd.video.player.ui.activities;

import android.support.v7.app.AppCompatActivity;

import hd.video.player.stats.Stats;

public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();
		Stats.startSession();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Stats.pauseSession();
	}
}
