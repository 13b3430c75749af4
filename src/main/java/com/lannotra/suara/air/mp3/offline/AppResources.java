package com.lannotra.suara.air.mp3.offline;

/**
 * Resource tables that views read by index.
 */
final class AppResources {

	private AppResources() {
	}

	/** The attribute arrays of the custom views; AspectRatioImageView reads its entries 0..3 by index. */
	static final class StyleableAttrs {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
