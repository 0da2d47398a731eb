/*
 * A square file cell for a picker grid. init builds the children once; their add order sets the
 * drawing order: image at the bottom, then the info strip, name text and count, a darkening
 * overlay over all of these, and the checkbox on top. onMeasure sizes everything from the given
 * width alone, so the cell is always as tall as it is wide. onLayout then places the children from
 * the mWidth and mHeight stored during measuring. setDark is applied at creation, and setLight or
 * setDark can switch the strip and text colours later.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;

/**
 * Ячейка файла в списке: превью, строка информации и галочка для выбора. Не имеет контекста файла.
 */
public class FilePickCell extends ViewGroup {
    /**
     * Zero keeps the checkbox flush against the top-right corner.
     */
    private static final int CHECK_MARGIN = 0;
    /**
     * Inner gap in pixels, used on both sides of the text and count and above and below the info
     * row.
     */
    private static final int PADDING = Toolkit.dp(4.0f);
    private int mWidth, mHeight;
    private CheckBox mCheckBox;
    private TextView mTextView;
    private TextView mCountView;
    private View mOverlay;
    private SquareImageView mSquareImageView;
    private View mInfo;
    private static int num;

    //region * Constructors

    public FilePickCell(Context context) {
        super(context);
        init();
    }

    public FilePickCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilePickCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FilePickCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    //endregion
    //region * Workers

    private void init() {
        mSquareImageView = new SquareImageView(getContext());
        mSquareImageView.setId(R.id.image);
        mSquareImageView.setImageResource(R.drawable.no_image);
        addView(mSquareImageView);
        // Plain view used only as the tinted background strip behind the text and count.
        mInfo = new View(getContext());
        addView(mInfo);
        mTextView = new TextView(getContext());
        mTextView.setId(R.id.text);
        mTextView.setTextSize(12);
        mTextView.setLines(1);
        // With a single line, a name that is too long for the fixed width set in onMeasure ends in
        // an ellipsis.
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTextView);
        mCountView = new TextView(getContext());
        mCountView.setId(R.id.count);
        mCountView.setTextSize(12);
        addView(mCountView);
        mOverlay = new View(getContext());
        mOverlay.setBackgroundResource(R.drawable.overlay_dark);
        addView(mOverlay);

        // Taking focus away from the checkbox leaves focus and clicks to the cell or the list that
        // holds it.
        mCheckBox = new CheckBox(getContext());
        mCheckBox.setId(R.id.check);
        mCheckBox.setFocusable(false);
        mCheckBox.setFocusableInTouchMode(false);
        addView(mCheckBox);

        setDark();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = 0;

        // Only the width spec size is used; the height spec and both modes are ignored, and height
        // is set equal to width.
        mWidth = mHeight = 0;

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        mWidth = mHeight = widthSize;

        int width = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        mSquareImageView.measure(width, height);
        mOverlay.measure(width, height);
        // UNSPECIFIED lets the count and checkbox take their natural size, which the text width
        // and layout positions below depend on.
        width = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.UNSPECIFIED);
        height = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.UNSPECIFIED);
        mCountView.measure(width, height);
        mCheckBox.measure(width, height);
        // The name gets what remains after the count and three paddings (left edge, gap, right
        // edge). For example, a width of 400 px, a 60 px count and an 8 px PADDING give 400 - 60 -
        // 24 = 316 px.
        int tw = mWidth - mCountView.getMeasuredWidth() - PADDING - PADDING - PADDING;
        mTextView.measure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), height);
        int h = Math.max(mTextView.getMeasuredHeight(), mCountView.getMeasuredHeight()); // высота линии инфо
        // The strip is the taller of the two texts plus padding above and below; texts of 30 and
        // 28 px with an 8 px PADDING give a 46 px strip.
        h += PADDING + PADDING;
        mInfo.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mSquareImageView.layout(0, 0, mWidth, mHeight);
        mOverlay.layout(0, 0, mWidth, mHeight);
        // The name sits bottom-left, PADDING in from the left and bottom edges.
        mTextView.layout(PADDING, mHeight - mTextView.getMeasuredHeight() - PADDING, PADDING + mTextView.getMeasuredWidth(), mHeight - PADDING);
        // Count is aligned to the bottom-right corner; its top uses mWidth, which equals mHeight
        // after onMeasure.
        mCountView.layout(mWidth - mCountView.getMeasuredWidth() - PADDING, mWidth - mCountView.getMeasuredHeight() - PADDING, mWidth - PADDING, mHeight - PADDING);
        // The strip spans the full width along the bottom edge.
        mInfo.layout(0, mHeight - mInfo.getMeasuredHeight(), mWidth, mHeight);
        mCheckBox.layout(mWidth - CHECK_MARGIN - mCheckBox.getMeasuredWidth(), CHECK_MARGIN, mWidth - CHECK_MARGIN, CHECK_MARGIN + mCheckBox.getMeasuredHeight());
    }

    //endregion
    //region * Getters & setters & creators

    public void setLight() {
        // Half-transparent white strip with the theme's main text colour.
        mInfo.setBackgroundColor(0x80ffffff);
        int color = getContext().getResources().getColor(R.color.mainTextColor);
        mTextView.setTextColor(color);
        mCountView.setTextColor(color);
    }

    public void setDark() {
        // Half-transparent black strip with white text; used as the default from init.
        mInfo.setBackgroundColor(0x80000000);
        int color = getContext().getResources().getColor(android.R.color.white);
        mTextView.setTextColor(color);
        mCountView.setTextColor(color);
    }

    public void setInfoVisibility(boolean v) {
        // Only the background strip is hidden; the text and count views keep their own visibility.
        mInfo.setVisibility(v ? VISIBLE : GONE);
    }

    //endregion
}
