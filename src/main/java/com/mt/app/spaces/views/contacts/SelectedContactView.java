package com.mt.app.spaces.views.contacts;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Toolkit;

/**
 * A chosen recipient: the name and a cross that removes it. The caller sets what the cross does
 * through getCancelButton.
 */
public class SelectedContactView extends LinearLayout {
    private final TextView mNameView;
    private final ImageView mCancelButton;
    private int mButtonPadding = 0;

    public SelectedContactView(Context context, String name) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(SpacesApp.d(R.drawable.button_view_state_around));
        int pad = Toolkit.dpToPx(6);
        setPadding(pad, 0, 0, 0);

        mNameView = new TextView(context);
        mNameView.setText(name);
        mNameView.setTextColor(SpacesApp.c(R.color.colorBlack));
        addView(mNameView);

        mCancelButton = new ImageView(context);
        mCancelButton.setImageResource(R.drawable.ic_close);
        mCancelButton.setContentDescription(SpacesApp.s(R.string.delete));
        addView(mCancelButton);
    }

    public ImageView getCancelButton() {
        return mCancelButton;
    }

    public int getButtonPadding() {
        return mButtonPadding;
    }

    /** Padding around the cross, which widens the area that takes the tap. */
    public void setButtonPadding(int padding) {
        mButtonPadding = padding;
        mCancelButton.setPadding(padding, padding, padding, padding);
    }
}
