package com.lannotra.suara.air.mp3.offline;

final class TrackLoadCallback implements TrackListener {
	final Audio494050 audio;
	final AudioItem track;
	
	TrackLoadCallback(Audio494050 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		audio.showTrackInfo(track, result);
	}
	
	@Override
	public final void onError(String s, int r) {
		// keep the message for error codes -3 and -1
		if (r == -3 || r == -1) {
			audio.lastBadHtml = s;
		}
	}
}
