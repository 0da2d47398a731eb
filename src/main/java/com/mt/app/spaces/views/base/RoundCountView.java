package com.mt.app.spaces.views.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.base.Command;

/**
 * Round badge with a number. It is a filled circle of mRadius with the count centred on it, drawn
 * inverted while pressed. The size is always 2 * mRadius square, whatever the parent allows.
 */
public class RoundCountView extends View {
    private static final int DEFAULT_RADIUS = Toolkit.dpToPx(12);
    private static final int TEXT_SIZE = Toolkit.spToPx(10.0f);
    private static final int THREE_SYMBOLS_TEXT_SIZE_DIFF = Toolkit.spToPx(2.0f);

    private int mRadius = DEFAULT_RADIUS;
    private int mTextSize = TEXT_SIZE;
    private int mCount = 0;
    private int mColor = 0;
    private Paint mPaint;
    private TextPaint mTextPaint;
    private StaticLayout mNewLayout;
    private boolean mCanTouch = false;
    private Command mClickCommand;

    public RoundCountView(Context context) {
        super(context);
        setup();
    }

    public RoundCountView(Context context, int color){
        super(context);
        mColor = getResources().getColor(color);
        setup();
    }

    public RoundCountView(Context context, AttributeSet attrs){
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundCountView);
            mColor = a.getColor(R.styleable.RoundCountView_circleColor, getResources().getColor(R.color.contact_view_unread_in_circle));
            a.recycle();
        }
        setup();
    }

    public void setColor(int color) {
        mColor = color;
        setup();
    }

    private void setup() {
        mPaint = new Paint();
        // A colour of 0 counts as unset and falls back to the unread colour, so a fully
        // transparent circle cannot be set.
        mPaint.setColor(mColor == 0? getResources().getColor(R.color.contact_view_unread_in_circle) : mColor);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Counts above 99 get text 2 sp smaller to fit the circle.
        mTextPaint.setTextSize(mCount > 99 ? mTextSize - THREE_SYMBOLS_TEXT_SIZE_DIFF : mTextSize);
        mTextPaint.setColor(Color.WHITE);
        // The layout width is the circle diameter; text wider than that wraps.
        mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        setFocusableInTouchMode(true);
    }

    private void setupFocused() {
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(mCount > 99 ? mTextSize - THREE_SYMBOLS_TEXT_SIZE_DIFF : mTextSize);
        mTextPaint.setColor(getResources().getColor(R.color.contact_view_unread_in_circle));
        mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        setFocusableInTouchMode(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawCircle(this.getMeasuredWidth() / 2, this.getMeasuredHeight() / 2, mRadius, mPaint);

        // The text is centred by shifting half its widest line left and half its height up.
        double x = (this.getMeasuredWidth() / 2) - Toolkit.getMaxLineWidth(mNewLayout)*0.5;
        double y = (getMeasuredHeight() / 2) - mNewLayout.getHeight()*0.5;
        canvas.save();
        canvas.translate((int)x, (int)y);
        mNewLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onMeasure(int width, int height) {
        setMeasuredDimension(mRadius * 2, mRadius * 2);
    }

    public RoundCountView setRadius(int r) {
        mRadius = r;
        // The paint keeps its old text size until setup runs again (setColor or setUnfocused). No
        // new measure is requested here.
        mTextSize = r - 1;
        return this;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int c) {
        // Only a changed count rebuilds the layout. It uses the current paint, so the smaller size
        // for counts above 99 comes with the next setup.
        boolean redraw = mCount != c;
        mCount = c;
        if (redraw) {
            mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            this.invalidate();
        }
    }

    /**
     * Leaves the circle without a number, as a plain dot.
     */
    public void clearCount() {
        mCount = 0;
        mNewLayout = new StaticLayout("", mTextPaint, mRadius * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When touch is off, the event is left to other handlers.
        if (!mCanTouch) return false;

        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                setFocused();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                setUnfocused();
                break;
            }
            case MotionEvent.ACTION_UP: {
                setUnfocused();
                performClick();
                break;
            }
            // ACTION_MOVE and other actions are reported unhandled.
            default: return false;

        }

        return true;
    }

    boolean clickInProcess = false;
    @Override
    public boolean performClick() {
        // If the command calls performClick itself, it is not run a second time.
        if (clickInProcess)
            return super.performClick();

        clickInProcess = true;
        if (mClickCommand != null)
            mClickCommand.execute();
        clickInProcess = false;
        return super.performClick();
    }

    public void setFocused() {
        setupFocused();
        invalidate();
    }

    public void setUnfocused() {
        setup();
        invalidate();
    }

    public void setClickCommand(Command command) {
        mClickCommand = command;
    }

    public void canTouch(boolean b) {
        mCanTouch = b;
    }
}
