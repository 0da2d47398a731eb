/*
 * A layout that shows a shared object: a bold title above the object's own view. The constructors
 * store the model first, then init inflates the share layout and keeps one of its two object
 * containers by object type, hiding the other. compose then fills the title and embeds the
 * object's view, so both steps depend on a non-null model and must run in this order. Two layouts
 * are equal when they hold the same model instance.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.main.MainActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.models.ShareModel;

public class ShareLayout extends LinearLayout {
    private Context mContext;
    private LinearLayout mShareContainer;
    private View mObjectView;
    private ShareModel mShareModel;
    private TextView mTitleView;

    public ShareLayout(Context context, ShareModel shareModel) {
        super(context);
        this.mContext = context;
        this.mShareModel = shareModel;
        init();
        compose();
    }

    public ShareLayout(Context context, ShareModel shareModel, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.mShareModel = shareModel;
        init();
        compose();

    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.share, this, true);
        mTitleView = findViewById(R.id.share_title);
        // Object types 19 and 80 go into the message-style container, and every other type goes
        // into the general one; the unused container is set to GONE.
        if (mShareModel.getObjectType() == 19
                || mShareModel.getObjectType() == 80)
        {
            mShareContainer = findViewById(R.id.share_message_object_container);
            View container = findViewById(R.id.share_object_container);
            container.setVisibility(GONE);

        } else {
            mShareContainer = findViewById(R.id.share_object_container);
            View container = findViewById(R.id.share_message_object_container);
            container.setVisibility(GONE);
        }
    }

    private void compose() {
        mTitleView.setText(mShareModel.getTitle());
        mTitleView.setTypeface(null, Typeface.BOLD);
        // The title is clickable only when the model has a title URL, and a tap redirects to that
        // URL.
        if (mShareModel.getTitleURL() != null)
            mTitleView.setOnClickListener(v -> MainActivity.redirectOnClick(v, mShareModel.getTitleURL()));

        // Clears the chosen container so that only the current object's view is shown.
        mShareContainer.removeAllViews();

        if (mShareModel.getObjectModel() != null) {
            mObjectView = mShareModel.getObjectModel().display(getContext());
            if (mObjectView != null) {
                // The view is detached from any earlier parent first, because addView fails on a
                // view that already has one.
                Toolkit.deleteViewFromParent(mObjectView);
                // The object fills the container's width and takes its own height.
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mShareContainer.addView(mObjectView, lp);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;

        if (obj instanceof ShareLayout) {
            ShareLayout l = (ShareLayout) obj;
            // Models are compared by reference: both null, or the same instance, counts as equal.
            if (mShareModel == null && l.mShareModel == null) return true;
            if ((mShareModel == null && l.mShareModel != null) || (mShareModel != null && l.mShareModel == null))
                return false;
            if (mShareModel != null) return mShareModel == l.mShareModel;
            return true;
        }

        return false;
    }
}
