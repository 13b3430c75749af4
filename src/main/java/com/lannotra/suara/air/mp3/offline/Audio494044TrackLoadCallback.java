package com.lannotra.suara.air.mp3.offline;

/**
 * Callback for a remote track info lookup; a successful result is handed back to the activity,
 * while on failure only a bad status page or a connection error keeps the stream's url.
 */
final class Audio494044TrackLoadCallback implements RemoteTrackInfoTask.LoadCallback {
    final Audio494044 audio;
    final AudioItem item;

    Audio494044TrackLoadCallback(Audio494044 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata meta) {
        // The result goes back with the item this callback was built for, tying it to the track
        // that started the lookup.
        this.audio.showTrackInfo(this.item, meta);
    }

    @Override
    public final void onError(String streamUrl, int statusCode) {
        // Any other status code leaves lastBadHtml unchanged, and nothing is shown to the user
        // from here.
        if (statusCode == RemoteTrackInfoTask.ERROR_BAD_PAGE || statusCode == RemoteTrackInfoTask.ERROR_CONNECTION) {
            this.audio.lastBadHtml = streamUrl;
        }
    }
}
