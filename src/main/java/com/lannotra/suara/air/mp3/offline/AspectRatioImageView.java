/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads five
 * layout attributes once into final fields. onMeasure starts from the space the measure specs
 * offer minus padding, and may cap that space to a fraction of an ancestor view's size. It then
 * scales the drawable's intrinsic size to fit, according to which fit flags are set, and passes
 * exact specs to ImageView.onMeasure. With no drawable, no usable intrinsic size or no fit flag,
 * the default ImageView measurement is used.
 */
package com.lannotra.suara.air.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of fitDimensions: the width is kept and the height follows the drawable's
     * aspect ratio.
     */
    private final boolean matchWidth;
    /**
     * Set from bit 2 of fitDimensions: the height is kept and the width follows.
     */
    private final boolean matchHeight;
    /**
     * Holds -1 when relativeToView is unset, which turns off the ancestor cap in onMeasure.
     */
    private final int anchorViewId;
    /**
     * Fraction of the anchor's width that may be used. When both ratios keep their default of 1,
     * the anchor is ignored even if it is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so no default style attribute is consulted.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // The same integer is read twice and masked with different bits, so a value of 3 sets both
        // flags.
        this.matchWidth = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_fitDimensions, 0) & 1) == 1);
        this.matchHeight = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_fitDimensions, 0) & 2) == 2);
        this.anchorViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_relativeToView, -1);
        this.widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The values are already copied into fields, so the array is not read after recycle.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's mode is ignored, so an AT_MOST or UNSPECIFIED size is treated the same as an
        // exact one.
        double width = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        double height = MeasureSpec.getSize(heightMeasureSpec)  - (getPaddingTop() + getPaddingBottom());
        if ((this.anchorViewId != -1) && ((this.widthRatio != 1) || (this.heightRatio != 1))) {
            // look for the anchor view among the ancestors of this ImageView
            View anchorView;
            // The loop walks up through the parents only, so the anchor must be an ancestor. It
            // stops at the first view with a matching id, or at the window's root.
            for (anchorView = (View)getParent(); anchorView != null; anchorView = anchorView.getParent() instanceof View ? (View)anchorView.getParent() : null) {
                if (anchorView.getId() == this.anchorViewId) {
                    ViewGroup.LayoutParams anchorLPs = anchorView.getLayoutParams();
                    if (anchorLPs != null) {
                        double maxWidth;
                        // A fixed layout width in pixels is used directly. MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) are not positive, so the anchor's measured width is
                        // used instead. Example: width 400, widthRatio 0.5 and padding 10+10 give
                        // maxWidth 180.
                        if (anchorLPs.width > 0) {
                            maxWidth = (anchorLPs.width * this.widthRatio - (getPaddingLeft() + getPaddingRight()));
                        } else {
                            // This is the anchor's width from its last measurement. It may be 0,
                            // which the checks below then ignore.
                            maxWidth = (anchorView.getMeasuredWidth() * this.widthRatio - (getPaddingLeft() + getPaddingRight()));
                        }
                        double maxHeight;
                        if (anchorLPs.height > 0) {
                            maxHeight = (anchorLPs.height * this.heightRatio - (getPaddingTop() + getPaddingBottom()));
                        } else {
                            maxHeight = (anchorView.getMeasuredHeight() * this.heightRatio - (getPaddingTop() + getPaddingBottom()));
                        }
                        // choose whichever is the minimum; if the mins are <= 0, ignore it
                        if ((maxWidth > 0) && (width > maxWidth)) {
                            width = maxWidth;
                        }
                        if ((maxHeight > 0) && (height > maxHeight)) {
                            height = maxHeight;
                        }
                    }
                    // Only the nearest matching ancestor is used. A match without layout params
                    // still ends the search.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.matchWidth && this.matchHeight) {
                double naturalWidth = drawable.getIntrinsicWidth();
                double naturalHeight = drawable.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1, as a ColorDrawable does, so the
                // default measurement is used.
                if ((naturalWidth > 0) && (naturalHeight > 0)) {
                    // Math.abs keeps the scale non-negative when padding exceeds the spec size.
                    double scaleWidth = Math.abs(width / naturalWidth);
                    double scaleHeight = Math.abs(height / naturalHeight);
                    // use whichever scale is smaller, so that entire image will fit in the bounds
                    double scaleFactor = Math.min(scaleWidth, scaleHeight);
                    // Example: space 300x300 and a drawable of 600x400 give scales 0.5 and 0.75.
                    // The smaller, 0.5, yields content of 300x200, and adding 0.5 before the cast
                    // rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((scaleFactor * naturalWidth) + 0.5) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)((scaleFactor * naturalHeight) + 0.5) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchWidth) {
                double naturalWidth = drawable.getIntrinsicWidth();
                if (naturalWidth > 0) {
                    double naturalHeight = drawable.getIntrinsicHeight();
                    // The width spec is passed on unchanged, so a capped width only affects this
                    // height. Example: width 300 and a 600x400 drawable give height 200 plus
                    // vertical padding.
                    double desiredHeight = width * naturalHeight / naturalWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchHeight) {
                double naturalHeight = drawable.getIntrinsicHeight();
                if (naturalHeight > 0) {
                    double naturalWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case. Example: height 200 and a 600x400 drawable give
                    // width 300 plus horizontal padding.
                    double desiredWidth = height * naturalWidth / naturalHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
