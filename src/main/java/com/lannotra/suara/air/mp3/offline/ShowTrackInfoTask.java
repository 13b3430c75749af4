/*
 * A Runnable that shows track info for an item without metadata. It removes dialog 3 and stops the
 * time blink and refreshing, then fills the owner's fields from the item's title and description
 * with empty artist, album, year and shoutcast values. Finally it updates the views and shows
 * dialog 2.
 */
package com.lannotra.suara.air.mp3.offline;

final class ShowTrackInfoTask implements Runnable {
    final Audio493506 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio493506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTimeBlink();
        // Unlike MetadataUpdateCallback, hideRefreshing runs here before the fields are set, not
        // after.
        this.owner.hideRefreshing();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
