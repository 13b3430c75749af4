/*
 * Takes the metadata loaded for a track and copies it, with the track's own title and description,
 * into the track info fields of audio, then refreshes its views and shows dialog 2.
 */
package com.lannotra.suara.air.mp3.offline;

final class ShowTrackInfoCallback implements MetadataCallback {
	final Audio494050 audio;
	final AudioItem track;
	
	ShowTrackInfoCallback(Audio494050 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopBlinking();

		audio.trackInfoTitle =
			track.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			audio.trackInfoArtist =
				info.artist;
			audio.trackInfoAlbum =
				info.album;
			audio.trackInfoYear =
				info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =
			track.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.hideRefreshing();
		audio.showDialog(2);
	}
}
