/*
 * Hosts one subscription feed item: setModel empties the container and adds whatever view the
 * model builds for the construction context, adding nothing when the model returns null.
 */
package com.mt.app.spaces.views.lenta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mt.app.spaces.R;
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel;

public class LentaSubscriptionView extends LinearLayout {
    private Context mContext;
    private RelativeLayout mObjectContainer;

    public LentaSubscriptionView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(getContext()).inflate(R.layout.lenta_view, this, true);

        mObjectContainer = findViewById(R.id.object_container);
    }

    public void setModel(LentaSubscriptionModel model) {
        // Emptying first keeps a reused view from showing the previous model's content.
        mObjectContainer.removeAllViews();
        View v = model.display(mContext);
        if (v != null)
            mObjectContainer.addView(v);
    }
}
