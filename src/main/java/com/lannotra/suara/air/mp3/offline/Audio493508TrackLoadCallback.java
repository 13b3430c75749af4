package com.lannotra.suara.air.mp3.offline;

/**
 * Callback for a remote track info lookup; a successful result is handed back to the activity,
 * while on failure only status codes ERROR_BAD_PAGE and ERROR_CONNECTION keep the stream URL.
 */
final class Audio493508TrackLoadCallback implements RemoteTrackInfoTask.LoadCallback {
    final Audio493508 audio;
    final AudioItem item;

    Audio493508TrackLoadCallback(Audio493508 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata meta) {
        // The result goes back with the item this callback was built for, tying it to the track
        // that started the lookup.
        this.audio.onTrackInfoLoaded(this.item, meta);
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
