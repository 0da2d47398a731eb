// Stand-in for the jonasasx list library (com.jonasasx.list, not served by any registry here): only the members this app calls.
package com.jonasasx.list.views

import android.content.Context
import android.util.AttributeSet

/** A plain android.widget.GridView; setSelectionFromTop comes from AbsListView. */
class GridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.GridView(context, attrs), HeaderFooterAbsListView
