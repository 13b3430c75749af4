package com.lannotra.suara.air.mp3.offline;

/**
 * Passes the loaded track info back to the owner for the given item.
 */
final class TrackLoadCallback implements RemoteTrackInfoTask.LoadCallback {
    final Audio493506 owner;
    final AudioItem item;

    TrackLoadCallback(Audio493506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.owner.onTrackInfoLoaded(this.item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int responseCode) {
        // Only response codes ERROR_BAD_PAGE and ERROR_CONNECTION store the stream URL on the
        // owner. All other codes are ignored.
        switch (responseCode) {
            case RemoteTrackInfoTask.ERROR_BAD_PAGE:
            case RemoteTrackInfoTask.ERROR_CONNECTION:
                this.owner.lastBadHtml = streamUrl;
                break;
        }
    }
}
