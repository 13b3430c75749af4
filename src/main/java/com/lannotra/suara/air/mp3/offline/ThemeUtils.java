package com.lannotra.suara.air.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves the toolbar theme's colours, which tint the player controls.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id a theme attribute points at, or 0 when the theme does not set it. */
	static int getAttributeResourceId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// resolveRefs follows references to the final value; an attribute the theme does not set
		// gives 0.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context. */
	static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of a themed context, or else the text colour at half its alpha. */
	static int getTintColor(Context themed, int textColor) {
		final TypedArray styledAttributes = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		// The fallback applies only when the theme does not set textColorSecondary. For a colour
		// state list, getColor gives its default colour.
		final int color = styledAttributes.getColor(0, halfAlpha(textColor));
		// TypedArrays are pooled, so it is recycled once the value has been read.
		styledAttributes.recycle();
		return color;
	}

	static int getThemeTextColor(Context context, int themeResId) {
		return getTextColor(getThemedContext(context, themeResId));
	}

	/** Icons take the text colour. */
	static int getIconColor(int textColor) {
		return textColor;
	}

	/** The dimmer tint of the inactive shuffle and repeat indicators: the icon colour at half alpha. */
	static int getSecondaryIconColor(int textColor, int iconColor) {
		// textColor is not read; the result depends only on iconColor.
		return halfAlpha(iconColor);
	}

	/** The colour value of a theme attribute, 0 when the theme does not set it. */
	static int getColor(Context context, int attr) {
		final TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {attr});
		final int color = styledAttributes.getColor(0, 0);
		styledAttributes.recycle();
		return color;
	}

	private static int halfAlpha(int color) {
		// Integer division: an opaque alpha of 255 becomes 127.
		return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
	}
}
