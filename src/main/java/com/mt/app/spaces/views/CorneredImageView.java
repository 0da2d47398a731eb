/*
 * Draws a picture inside a rounded clip: onDraw builds the rounded path from the view's size, the
 * radius and half the border width, fills it with the background colour, draws the image through
 * it, then strokes the border outside the clip. setup prepares the paints and each colour or width
 * setter reruns it, while the radius is read directly at draw time and the size setters only feed
 * onMeasure.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with rounded corners. The corners are clipped to radius, the background colour fills
 * the rounded shape under the picture and a border of getBorderWidth in getBorderColor is drawn
 * around it. setWidth/setHeight fix the view's size; a non-zero square makes the height follow
 * the width.
 */
public class CorneredImageView extends AppCompatImageView {
    private int mRadius = 0;
    private int mColorBackground = 0;
    private int mBorderWidth = 0;
    /**
     * Non-zero means square; read only in onMeasure, where it wins over a fixed height.
     */
    private int mSquare = 0;
    private int mFixedWidth = 0;
    private int mFixedHeight = 0;

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CorneredImageView(Context context) {
        super(context);
        setup();
    }

    public CorneredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CorneredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Rebuilds the paints from the current colours and widths; subclasses call it after changing
     * what getBorderColor or getBorderWidth return.
     */
    protected void setup() {
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(mColorBackground);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(getBorderColor());
        mBorderPaint.setStrokeWidth(getBorderWidth());
        invalidate();
    }

    /**
     * The base never gives a border colour, and onDraw skips the border on 0, so only a subclass
     * that overrides this gets a border.
     */
    public int getBorderColor() {
        return 0;
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(int width) {
        mBorderWidth = width;
        setup();
    }

    public int getRadius() {
        return mRadius;
    }

    public void setRadius(int radius) {
        mRadius = radius;
        invalidate();
    }

    public int getColorBackground() {
        return mColorBackground;
    }

    public void setColorBackground(int color) {
        mColorBackground = color;
        setup();
    }

    public int getSquare() {
        return mSquare;
    }

    public void setSquare(int square) {
        mSquare = square;
        requestLayout();
    }

    public void setWidth(int width) {
        mFixedWidth = width;
        requestLayout();
    }

    public void setHeight(int height) {
        mFixedHeight = height;
        requestLayout();
    }

    /**
     * Width over height of the picture shown, or 0 when there is none.
     */
    public double getBitmapRatio() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return 0;
        }
        // For a 400 by 300 picture this gives about 1.33.
        return (double) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed size replaces whatever the parent asked for with an exact size.
        if (mFixedWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mFixedWidth, MeasureSpec.EXACTLY);
        }
        if (mFixedHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mFixedHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is set to the measured width after the normal pass, so with width 200, height 100
        // and square set the view ends 200 by 200.
        if (mSquare != 0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int border = getBorderWidth();
        // The stroke is centred on its path, so insetting by half the border keeps it inside the
        // view: with border 4 on a 100 by 100 view the rect runs from 2 to 98.
        float half = border / 2f;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(mClipPath);
        // A colour of 0 is fully transparent, so the fill is skipped; the clip makes the plain
        // rect come out rounded.
        if (mColorBackground != 0) {
            canvas.drawRect(mRect, mBackgroundPaint);
        }
        super.onDraw(canvas);
        // Restoring before the border keeps the stroke out of the clip, so its outer half is not
        // cut away at the rounded edge.
        canvas.restore();

        if (border > 0 && getBorderColor() != 0) {
            canvas.drawRoundRect(mRect, mRadius, mRadius, mBorderPaint);
        }
    }
}
