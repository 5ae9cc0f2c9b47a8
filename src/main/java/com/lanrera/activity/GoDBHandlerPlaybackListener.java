/*
 * Releases the activity's MediaPlayer when playback completes.
 */
package com.lanrera.activity;

import android.media.MediaPlayer;

class GoDBHandlerPlaybackListener implements MediaPlayer.OnCompletionListener {
	
	final GoDBVMActivity.GoDBHandler handler;
	
	GoDBHandlerPlaybackListener(final GoDBVMActivity.GoDBHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		this.handler.activity.player.release();
	}

}
