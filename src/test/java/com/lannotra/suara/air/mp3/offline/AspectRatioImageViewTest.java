/*
 * Measures AspectRatioImageView with a 200x100 drawable, so its ratio is 2:1, and with attributes
 * made by Robolectric's attribute builder. One case has an anchor ancestor that the width and
 * height ratios scale against. One has an anchor id found nowhere above the view, and one uses
 * only width fitting with no anchor.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * The activity only serves as a Context and is never set up.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	private AspectRatioImageView view(AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * EXACTLY specs make the given sizes the view's outer bounds.
	 */
	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void fitsInsideItsShareOfTheAnchorAncestor() {
		FrameLayout anchor = new FrameLayout(activity);
		anchor.setId(R.id.recycler);
		// The anchor is never measured or laid out, so only these layout params carry the 400x300
		// that the ratios apply to.
		anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		FrameLayout parent = new FrameLayout(activity);
		anchor.addView(parent);
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimensions, "width|height")
				.addAttribute(R.attr.relativeToView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.25")
				.build());
		parent.addView(view);

		view.measure(exactly(1000), exactly(1000));

		// Bounds 200x75: the height limits the scale to 0.75.
		assertEquals(150, view.getMeasuredWidth());
		assertEquals(75, view.getMeasuredHeight());
	}

	@Test
	public void anAnchorThatIsNoAncestorLeavesTheGivenBounds() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimensions, "width|height")
				.addAttribute(R.attr.relativeToView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		// the walk up from the view ends at the window's root
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);

		// No anchor is found, so the bounds stay 300x300; the width fits at 300 and the 2:1 ratio
		// gives a height of 150.
		view.measure(exactly(300), exactly(300));

		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void keepsTheDrawableRatioAcrossTheGivenWidthWithoutAnAnchor() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimensions, "width")
				.build());

		// Only the width is fitted, so the 1000 height bound plays no part; 300 wide at 2:1 gives
		// 150.
		view.measure(exactly(300), exactly(1000));

		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
