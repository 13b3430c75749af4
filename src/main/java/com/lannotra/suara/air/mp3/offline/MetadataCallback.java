package com.lannotra.suara.air.mp3.offline;

/**
 * Receives the tags read by AssetInfoLoader or RemoteInfoLoader, on the main thread.
 */
interface MetadataCallback {

	/** info is null when the tags could not be read. */
	void onMetadataLoaded(TrackInfo info);
}
