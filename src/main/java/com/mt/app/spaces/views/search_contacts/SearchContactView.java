package com.mt.app.spaces.views.search_contacts;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Plain LinearLayout. It has no AttributeSet constructor, so it cannot be inflated from XML.
 */
public class SearchContactView extends LinearLayout {
    public SearchContactView(Context context) {
        super(context);
    }
}
