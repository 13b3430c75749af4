package com.lannotra.suara.air.mp3.offline;

/**
 * Callback for a remote track info lookup; a result goes to showTrackInfo with the track this
 * callback was built for.
 */
final class Audio494050TrackLoadCallback implements RemoteTrackInfoTask.LoadCallback {
	final Audio494050 audio;
	final AudioItem track;
	
	Audio494050TrackLoadCallback(Audio494050 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}
	
	@Override
	public final void onLoaded(TrackMetadata result) {
		audio.showTrackInfo(track, result);
	}
	
	@Override
	public final void onError(String streamUrl, int statusCode) {
		// remember the stream when its status page did not parse or could not be read
		if (statusCode == RemoteTrackInfoTask.ERROR_BAD_PAGE || statusCode == RemoteTrackInfoTask.ERROR_CONNECTION) {
			audio.lastBadHtml = streamUrl;
		}
	}
}
