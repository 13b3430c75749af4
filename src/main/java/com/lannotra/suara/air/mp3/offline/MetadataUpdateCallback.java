/*
 * Fills the owning Audio493506's track info fields when metadata arrives, then shows them. The
 * item gives the title and description, and the metadata gives the artist, album and year, or
 * empty strings when it is null. Dialog 3 is removed first, and dialog 2 is shown last, after the
 * views are updated and refreshing is hidden.
 */
package com.lannotra.suara.air.mp3.offline;

final class MetadataUpdateCallback implements MetadataCallback {
    final Audio493506 owner;
    final AudioItem item;

    MetadataUpdateCallback(Audio493506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopTimeBlink();

        this.owner.trackInfoTitle = this.item.title;

        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;

        this.owner.hideRefreshing();
        this.owner.showDialog(2);
    }

}
