/*
 * Fills the activity's track info fields when metadata arrives, then shows dialog 2. Title and
 * description always come from the audio item, artist, album and year come from the metadata when
 * present, and the Shoutcast field is cleared.
 */
package com.lannotra.suara.air.mp3.offline;

final class Audio493508MetadataUpdateCallback implements MetadataCallback {
    final Audio493508 audio;
    final AudioItem item;

    Audio493508MetadataUpdateCallback(Audio493508 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo meta) {
        this.audio.removeDialog(3);
        this.audio.stopTimeBlink();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so earlier
        // values are not shown.
        if (meta != null) {
            this.audio.trackInfoArtist = meta.artist;
            this.audio.trackInfoAlbum = meta.album;
            this.audio.trackInfoYear = meta.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.hideRefreshing();
        this.audio.showDialog(2);
    }
}
