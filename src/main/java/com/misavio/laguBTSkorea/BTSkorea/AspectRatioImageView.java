/*
 * An image view that can size itself to keep its drawable's aspect ratio. The constructor reads,
 * once, two adjust flags, an optional ancestor id and width and height fractions from XML
 * attributes. onMeasure can first shrink the space it has to a fraction of that ancestor's size.
 * It then gives one or both dimensions an exact size worked out from the drawable's intrinsic
 * size. With no drawable, or no usable intrinsic size, it measures like a plain ImageView.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the adjust attribute scales the height, bit 2 scales the width.
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no ancestor was set, and onMeasure then skips the ancestor cap.
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0, and the ancestor cap only runs when at least one of them
        // differs from 1.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The typed array must be recycled only after every attribute has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes, with padding removed. The spec mode is ignored, so an
        // UNSPECIFIED spec's size is used as it is.
        double widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size to a fraction of the ancestor with the configured id.
        if (this.parentViewId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            View rootView = (View) getParent();
            while (rootView != null) {
                if (rootView.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit pixel size in the layout params wins. Otherwise, for
                        // match_parent, wrap_content or 0, the ancestor's measured width from the
                        // last pass is used. Example: a measured width of 1000, widthRatio 0.5 and
                        // padding 20 give 480.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width * this.widthRatio - horizontalPadding : rootView.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        double parentHeight = layoutParams.height > 0 ? layoutParams.height * this.heightRatio - verticalPadding : rootView.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        // The cap only shrinks the available size and never grows it, and a
                        // non-positive cap is ignored.
                        if (parentHeight > 0.0d && heightSize > parentHeight) {
                            heightSize = parentHeight;
                        }
                        if (parentWidth > 0.0d && widthSize > parentWidth) {
                            widthSize = parentWidth;
                        }
                    }
                    // Only the nearest matching ancestor counts; the search stops there even when
                    // it has no layout params.
                    break;
                }
                // The walk ends at the first parent that is not a View, so an id that matches no
                // ancestor leaves the sizes unchanged.
                rootView = rootView.getParent() instanceof View ? (View) rootView.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustHeight && this.adjustWidth) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Taking the smaller scale makes the image fit inside both limits. Example: a 200x100
            // drawable in a 400x400 space gives min(2, 4) = 2, so the size is 400x200 plus
            // padding. abs keeps the scale positive when padding exceeds the spec size.
            double ratio = Math.min(Math.abs(widthSize / intrinsicWidth), Math.abs(heightSize / intrinsicHeight));
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * ratio) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(((int) ((ratio * intrinsicHeight) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (this.adjustHeight) {
            double intrinsicWidth = d.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                // Height follows width. Example: a 300 px content width and a 200x100 drawable
                // give 150; adding 0.5 before the int cast rounds to the nearest pixel.
                double scaledHeight = widthSize * d.getIntrinsicHeight() / intrinsicWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (0.5d + scaledHeight)) + verticalPadding, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustWidth) {
            double intrinsicHeight = d.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                // Width follows height in the same way, while the height spec is passed through
                // unchanged.
                double scaledWidth = heightSize * d.getIntrinsicWidth() / intrinsicHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + scaledWidth)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
