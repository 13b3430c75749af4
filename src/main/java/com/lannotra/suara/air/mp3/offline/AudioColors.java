package com.lannotra.suara.air.mp3.offline;

import android.content.Context;

/**
 * The app's accent colour and the label shared when there is no track to share.
 */
final class AudioColors {

	/**
	 * No instances; only static helpers.
	 */
	private AudioColors() {
	}

	/** The theme's accent colour as ARGB. */
	static int getAccentColor(Context context) {
		return ThemeUtils.getColor(context, android.R.attr.colorAccent);
	}

	/**
	 * The app's name and its store link, shared as "Listening to ..." when no track is chosen.
	 * The accent colour plays no part in the text.
	 */
	static String getShareLabel(Context context, int accentColor) {
		final CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
		// The link is built from the running package name, so it always points at the installed
		// app's id.
		return name + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}
}
