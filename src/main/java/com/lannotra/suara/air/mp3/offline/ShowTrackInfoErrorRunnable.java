/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lannotra.suara.air.mp3.offline;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio494050 audio;
	
	ShowTrackInfoErrorRunnable(Audio494050 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
