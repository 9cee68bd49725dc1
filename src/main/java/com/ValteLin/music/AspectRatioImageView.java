/*
 * Measures an image view so its size follows the drawable's intrinsic aspect ratio. The
 * constructor reads the adjust bit flags, an optional ancestor ID and two ratios from styled
 * attributes. onMeasure takes the space offered minus padding, may shrink it to a ratio of that
 * ancestor's size, and then hands exact measure specs for the derived side or sides to ImageView.
 */
package com.ValteLin.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs
            , final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView
                , defStyle, 0);

        // Bit 1 of adjust derives the height from the width, and bit 2 derives the width from the
        // height; with both set (3) the image is fitted inside the offered box, and 0 leaves
        // measuring to ImageView.
        final int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjust & 1) == 1;
        adjustHeight = (adjust & 2) == 2;
        // NO_ID means no ancestor was named, and the ancestor cap is skipped.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        // The ratios only feed the ancestor cap, and that cap is skipped when both stay at 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vpadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes, so padding is taken off here and added back to each spec built
        // below.
        double imageWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double imageHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
        if (relativeToId != View.NO_ID
                && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Only the nearest ancestor with the matching ID is used, since the loop breaks after
            // it.
            for (ViewParent p = getParent(); p != null; p = p.getParent()) {
                if (p instanceof View
                        && ((View) p).getId() == relativeToId) {
                    final ViewGroup.LayoutParams lp = ((View) p).getLayoutParams();
                    if (lp != null) {
                        double dim;
                        // A positive layout width wins over the measured one. Example: measured
                        // width 400, widthRatio 0.5 and padding 20 give a cap of 180.
                        dim = (lp.width > 0 ? lp.width : ((View) p).getMeasuredWidth())
                                * widthRatio - padding;
                        // The cap can only shrink the offered size, and a non-positive cap is
                        // ignored.
                        if (dim > 0 && imageWidth > dim) imageWidth = dim;
                        dim = lp.height > 0 ? lp.height * heightRatio - vpadding
                                : ((View) p).getMeasuredHeight() * heightRatio - vpadding;
                        if (dim > 0 && imageHeight > dim) imageHeight = dim;
                    }
                    break;
                }
            }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            double idim = 0;
            if (adjustWidth && adjustHeight) {
                final double desiredWidth = d.getIntrinsicWidth();
                final double desiredHeight = d.getIntrinsicHeight();
                if (desiredWidth > 0 && desiredHeight > 0) {
                    // Taking the smaller scale keeps both sides inside the box. Example: a 200x100
                    // drawable in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150 plus padding;
                    // adding 0.5 before the int cast rounds to nearest.
                    final double scale = Math.min(Math.abs(imageWidth / desiredWidth)
                            , Math.abs(imageHeight / desiredHeight));
                    idim = desiredWidth * scale + 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) idim + padding
                                    , MeasureSpec.EXACTLY)
                            , MeasureSpec.makeMeasureSpec((int) (desiredHeight * scale + 0.5)
                                    + vpadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double desiredWidth = d.getIntrinsicWidth();
                if (desiredWidth > 0) {
                    // Height follows the offered width at the drawable's ratio, so 200x100 at
                    // width 300 gives height 150, while the width spec passes through unchanged.
                    idim = d.getIntrinsicHeight() * imageWidth / desiredWidth;
                    super.onMeasure(widthMeasureSpec
                            , MeasureSpec.makeMeasureSpec((int) (idim + 0.5) + vpadding
                                    , MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double desiredHeight = d.getIntrinsicHeight();
                if (desiredHeight > 0) {
                    idim = d.getIntrinsicWidth() * imageHeight / desiredHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (idim + 0.5) + padding
                            , MeasureSpec.EXACTLY), heightMeasureSpec);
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
