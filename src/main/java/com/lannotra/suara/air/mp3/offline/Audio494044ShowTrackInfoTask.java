/*
 * A Runnable that opens dialog 2 with no metadata. It dismisses dialog 3, calls stopBlink and
 * hideRefresh, takes the title and description from the item, and blanks artist, album, year and
 * the Shoutcast field before updating the views.
 */
package com.lannotra.suara.air.mp3.offline;

final class Audio494044ShowTrackInfoTask implements Runnable {
    final Audio494044 audio;
    final AudioItem item;

    Audio494044ShowTrackInfoTask(Audio494044 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopBlink();
        this.audio.hideRefresh();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
