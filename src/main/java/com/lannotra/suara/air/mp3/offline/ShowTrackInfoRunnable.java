/*
 * Fills the track info fields of audio from the track alone, then refreshes its views and shows
 * dialog 2.
 */
package com.lannotra.suara.air.mp3.offline;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio494050 audio;
	final AudioItem track;
	
	ShowTrackInfoRunnable(Audio494050 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.hideRefreshing();
		audio.trackInfoTitle =
			track.title;
		// No metadata is used here, so these are cleared and values from an earlier track are not
		// shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =
			track.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
