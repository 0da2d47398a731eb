/*
 * A compound button row: a LinearLayout that inflates one of two layouts into itself and exposes
 * setters for the label, icon, counter badge, arrow and colours of the inflated children. The
 * centered flag must be known before init() runs, because it picks the layout. The centered layout
 * has no arrow or counter, so those fields stay null and every method that touches them checks
 * centered first. Each constructor sets centered, then calls init(), then setup() for text and
 * icon, and once the inner container exists, backgrounds are sent to it.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.utils.SpacDrawableUtils;

public class ButtonView extends LinearLayout {
    private TextView mButtonName;
    private AppCompatImageView mButtonIcon;
    private TextView mCounterView;
    private LinearLayout mArrowView;
    private ViewGroup mAll;
    /**
     * Fixed at construction; it decides which layout init() inflates and whether the counter and
     * arrow views exist.
     */
    private boolean centered = false;

    public ButtonView(Context context, int iconResId, String text) {
        super(context);
        init();
        setup(SpacesApp.d(iconResId), text);
    }

    public ButtonView(Context context, int iconResId, String text, boolean centered) {
        super(context);
        // Must be assigned before init(), since init() reads it to choose the layout.
        this.centered = centered;
        init();
        setup(iconResId, text);
    }

    public ButtonView(Context context, Drawable icon, String text) {
        super(context);
        init();
        setup(icon, text);
    }

    public ButtonView(Context context, Drawable icon, String text, boolean centered) {
        super(context);
        this.centered = centered;
        init();
        setup(icon, text);
    }

    public ButtonView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        Drawable icon = null;
        Drawable background = null;
        String text = "";

        // Attributes are read by index from the ButtonView styleable; a null set leaves empty
        // text, no icon, no background and a non-centered layout.
        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.ButtonView);
            centered = a.getBoolean(3, false);
            // May be null when the attribute is unset; setText then hides the label.
            text = a.getString(2);
            icon = a.getDrawable(1);
            background = a.getDrawable(0);
            a.recycle();
        }

        init();

        // Applied after init() so the override below sends it to the inner container rather than
        // to this view.
        if (background != null) {
            setBackground(background);
        }

        setup(icon, text);
    }

    public void setup(Drawable icon, String text) {
        setText(text);
        setIcon(icon);
    }

    public void setup(int iconRes, String text) {
        setText(text);
        setIcon(SpacesApp.d(iconRes));
    }

    public void setIcon(Drawable icon) {
        // A null icon collapses the icon view (GONE) rather than leaving an empty slot.
        if (icon != null) {
            mButtonIcon.setImageDrawable(icon);
            mButtonIcon.setVisibility(View.VISIBLE);
        } else {
            mButtonIcon.setVisibility(View.GONE);
        }
    }

    public void setIcon(int iconRid) {
        setIcon(SpacesApp.d(iconRid));
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Only the non-centered layout has arrow and counter views, so those two fields remain
        // null for centered buttons.
        if (centered) {
            inflater.inflate(R.layout.button_view_center, this, true);
        } else {
            inflater.inflate(R.layout.button_view, this, true);
            mArrowView = findViewById(R.id.arrow);
            mCounterView = findViewById(R.id.counter);
        }

        mButtonName = findViewById(R.id.button_text);
        mButtonIcon = findViewById(R.id.button_icon);
        mAll = findViewById(R.id.all);
    }

    /**
     * Only positive counts show the badge: 3 displays "3", while 0 or a negative value hides it;
     * on a centered button the call does nothing.
     */
    public void setCount(int count) {
        if (!centered) {
            if (count > 0) {
                mCounterView.setText(Integer.toString(count));
                mCounterView.setVisibility(View.VISIBLE);
            } else {
                mCounterView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the colour resource as a state list, so state changes recolour text, icon tint and
     * counter together; the counter also gets an outlined background built from the same resource.
     */
    public void setTextColor(int colorRid) {
        mButtonName.setTextColor(SpacesApp.getInstance().getResources().getColorStateList(colorRid));

        ImageViewCompat.setImageTintList(mButtonIcon, SpacesApp.getInstance().getResources().getColorStateList(colorRid));

        if (!centered) {
            mCounterView.setTextColor(SpacesApp.getInstance().getResources().getColorStateList(colorRid));
            mCounterView.setBackground(SpacDrawableUtils.getRectStroke(colorRid));
        }
    }

    /**
     * Uses one resolved colour, not a state list; SRC_ATOP keeps the icon's shape and paints its
     * pixels with that colour, and the counter's background is left unchanged.
     */
    public void setTextColorUno(int colorRid) {
        mButtonName.setTextColor(SpacesApp.c(colorRid));
        mButtonIcon.setColorFilter(SpacesApp.c(colorRid), PorterDuff.Mode.SRC_ATOP);
        // the centered layout has no counter
        if (!centered) {
            mCounterView.setTextColor(SpacesApp.c(colorRid));
        }
    }

    public void makeBold() {
        // Passes the current typeface so its family is kept and only the bold style is added.
        mButtonName.setTypeface(mButtonName.getTypeface(), Typeface.BOLD);
    }

    public void setTextSize(int dimenRid) {
        // getDimension already returns pixels, so the size is given in PX units to avoid scaling
        // it a second time.
        mButtonName.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.getInstance().getResources().getDimension(dimenRid));
    }

    public void setText(String str) {
        // Null or empty text collapses the label instead of showing a blank line.
        if (str == null || "".equals(str)) {
            mButtonName.setVisibility(View.GONE);
        } else {
            mButtonName.setText(str);
            mButtonName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The background goes on the inner `mAll` container, not on this view itself, once the layout
     * is inflated. Before that, the superclass constructor's call goes to this view.
     */
    @Override
    public void setBackground(Drawable background) {
        if (mAll == null) {
            super.setBackground(background);
            return;
        }
        mAll.setBackgroundDrawable(background);
    }

    public void setBackground(int bgRid) {
        // Unlike the override above, this has no null check; it relies on init() having set mAll,
        // which every constructor does.
        mAll.setBackgroundDrawable(SpacesApp.d(bgRid));
    }

    public void showArrow() {
        // On centered buttons this does nothing, since they have no arrow view.
        if (!centered) {
            mArrowView.setVisibility(View.VISIBLE);
        }
    }
}
