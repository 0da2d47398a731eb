/*
 * Builds a wrapping flexbox row of path items, such as a breadcrumb trail. Each item is a text
 * link or plain text, and separators sit between items. The type, an optional title view and the
 * last-item flag are set in each constructor before the constructor calls init. Only init then
 * adds the child views and applies styling, and the type decides both. LocationItem carries each
 * entry's label, URL, id and click behaviour, and it can be parcelled. transformSitePath turns
 * link models into items.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.LinkModel

class LocationView : FlexboxLayout {

    private var titleView: TextView? = null
    /**
     * One of the LOCATION_TYPE constants, and it picks margins, separators, colours and the home
     * button inside init.
     */
    private var type = LOCATION_TYPE.STANDARD
    /**
     * When false, the last item is always black, non-clickable text, whatever its own clickable
     * flag says.
     */
    private var lastClickable = false

    /**
     * Receives the id of a clicked item that has no URL and no command of its own. It is read at
     * click time, so it can be set after construction.
     */
    private var clickCommand: ((Int) -> Unit)? = null

    fun setClickCommand(clickCommand: (Int) -> Unit) {
        this.clickCommand = clickCommand
    }

    object LOCATION_TYPE {
        const val STANDARD = 1
        const val LOWER = 2
        const val LOCATION_BAR = 3
    }

    /**
     * The title view, when given, becomes the first child, ahead of the home button and every
     * item.
     */
    constructor(context: Context?, title: TextView?, items: List<LocationItem>, type: Int) : super(context) {
        this.type = type
        this.titleView = title
        init(items)
    }

    constructor(context: Context?, items: List<LocationItem>) : super(context) {
        this.type = LOCATION_TYPE.STANDARD
        init(items)
    }

    constructor(context: Context?, items: List<LocationItem>, type: Int) : super(context) {
        this.type = type
        init(items)
    }

    constructor(context: Context?, items: List<LocationItem>, type: Int, lastClickable: Boolean) : super(context) {
        this.type = type
        this.lastClickable = lastClickable
        init(items)
    }

    fun init(items: List<LocationItem>) {
        if (this.type == LOCATION_TYPE.LOWER) {
            // LOWER always makes the last item clickable, overriding any flag passed to the
            // constructor.
            lastClickable = true
        }

        titleView?.also { addView(it) }

        if (this.type == LOCATION_TYPE.LOCATION_BAR) {
            background = SpacesApp.d(R.drawable.button_view_state)
        }

        // Full-width params for this view itself. Only STANDARD adds vertical margins to them.
        val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        )

        // разные параметры для разных типов локаций
        if (this.type == LOCATION_TYPE.STANDARD) {
            params.topMargin = Toolkit.dpToPx(8)
            params.bottomMargin = Toolkit.dpToPx(4)
            setJustifyContent(JustifyContent.CENTER)
        } else if (this.type == LOCATION_TYPE.LOCATION_BAR) {
            setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(10), Toolkit.dpToPx(6), Toolkit.dpToPx(10))
            setJustifyContent(JustifyContent.FLEX_START)
        } else {
            setJustifyContent(JustifyContent.FLEX_START)
        }

        layoutParams = params
        flexWrap = FlexWrap.WRAP

        // True once a child precedes the next item, so a separator goes in before it. LOCATION_BAR
        // starts true because of the home button: items A, B give home, sep, A, sep, B. STANDARD
        // gives A > B.
        var needDivider = false
        if (this.type == LOCATION_TYPE.LOCATION_BAR) {
            // create domain home button
            val locationItem = TextView(context)
            val icon = SpacesApp.d(R.drawable.ic_home)
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of the same resource.
            icon.mutate().colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.location_link), PorterDuff.Mode.SRC_IN)
            // setCompoundDrawables uses the bounds as set, so without this 20dp box the icon would
            // not be drawn at a size.
            icon.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
            locationItem.setCompoundDrawables(icon, null, null, null)
            locationItem.text = ""
            locationItem.setOnClickListener { v -> MainActivity.redirectOnClick(v, Const.getDomain()) }
            // The button has an icon but no text, so this gives it an accessibility label.
            locationItem.contentDescription = SpacesApp.s(R.string.main_page)
            locationItem.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            locationItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
            locationItem.gravity = Gravity.CENTER_VERTICAL
            locationItem.setPadding(
                    Toolkit.dpToPx(8),
                    0,
                    Toolkit.dpToPx(4),
                    0
            )

            addView(locationItem)

            needDivider = true
        }

        // create fragments
        var iter = 0
        for (item in items) {
            if (needDivider) {
                val view: View
                val separatorParams: LinearLayout.LayoutParams
                if (this.type == LOCATION_TYPE.LOCATION_BAR) {
                    separatorParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    val locationSeparator = TextView(context)
                    val icon = SpacesApp.d(R.drawable.ic_location_separator).mutate()
                    icon.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
                    locationSeparator.setCompoundDrawables(icon, null, null, null)
                    locationSeparator.text = ""
                    locationSeparator.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                    locationSeparator.gravity = Gravity.CENTER_VERTICAL
                    view = locationSeparator
                } else {
                    separatorParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    val arrow = TextView(context)
                    // LOWER uses a vertically centred "/", and STANDARD uses a bold ">".
                    arrow.text = if (this.type == LOCATION_TYPE.LOWER) "/" else ">"
                    if (this.type == LOCATION_TYPE.LOWER) {
                        arrow.gravity = Gravity.CENTER_VERTICAL
                    } else {
                        arrow.setTypeface(null, Typeface.BOLD)
                    }

                    view = arrow
                }
                // Every separator, icon or text, gets 4dp on each side.
                separatorParams.leftMargin = Toolkit.dpToPx(4)
                separatorParams.rightMargin = Toolkit.dpToPx(4)
                this.addView(view, separatorParams)
            }

            val v = TextView(context)
            v.text = item.name

            if (this.type == LOCATION_TYPE.STANDARD) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                v.setTypeface(null, Typeface.BOLD)
                v.isAllCaps = true
            } else {
                if (this.type == LOCATION_TYPE.LOCATION_BAR) {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                }

                v.gravity = Gravity.CENTER_VERTICAL
            }

            // Every item except the last can become a link, and the last can too only with
            // lastClickable. With 3 items, iter 0 and 1 pass because they are below 2, and iter 2
            // passes only if lastClickable is set.
            if (iter < items.size - 1 || lastClickable) {
                if (item.clickable) {
                    // Links
                    if (this.type == LOCATION_TYPE.LOCATION_BAR) {
                        v.setTextColor(SpacesApp.c(R.color.location_link))
                    } else {
                        v.setTextColor(SpacesApp.c(R.color.link))
                    }
                    // The order of precedence is a non-empty URL first, then the item's own
                    // command, then the view's clickCommand with item.id. If none is set, the
                    // click does nothing.
                    v.setOnClickListener { view ->
                        if (!TextUtils.isEmpty(item.uRL)) {
                            MainActivity.redirectOnClick(view, item.uRL!!)
                        } else if (item.clickCommand != null) {
                            // Call clickCommand if it is set - for instruction
                            item.clickCommand?.invoke()
                        } else {
                            // Otherwise pass the item id to the view's click command
                            clickCommand?.invoke(item.id)
                        }
                    }
                } else {
                    v.setTextColor(SpacesApp.c(R.color.colorBlack))
                }
            } else {
                // Last = text color black
                v.setTextColor(SpacesApp.c(R.color.colorBlack))
            }

            this.addView(v)
            // Counts items only, not separators, so it matches positions in items for the
            // last-item check.
            iter++
            needDivider = true
        }
    }

    /**
     * An entry of the path. Its clickCommand is not written to the parcel, so a restored item has
     * none.
     */
    class LocationItem : Parcelable {

        val uRL: String?
        val clickable: Boolean
        val id: Int
        private val mName: String?

        // click for instruction
        var clickCommand: (() -> Unit)? = null

        /**
         * Items are clickable unless the caller passes false.
         */
        constructor(id: Int, name: String?, url: String?, clickable: Boolean = true) {
            this.id = id
            this.mName = name
            this.uRL = url
            this.clickable = clickable
        }

        override fun toString(): String {
            // Uses the decoded name, not the raw one.
            return "$id:  $name, $uRL"
        }

        private constructor(`in`: Parcel) {
            this.id = `in`.readInt()
            this.mName = `in`.readString()
            this.uRL = `in`.readString()
            // The reads follow the same order as writeToParcel: id, name, URL, then the flag
            // stored as 1 or 0.
            this.clickable = `in`.readInt() > 0
        }

        /**
         * Decoded from HTML on each read, so markup and entities in the raw name become plain
         * text. This needs a non-null raw name.
         */
        val name: String
            get() =  HtmlCompat.fromHtml(mName!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(id)
            // The raw name is written, so a restored item decodes it the same way as the
            // original.
            out.writeString(mName)
            out.writeString(uRL)
            out.writeInt(if (clickable) 1 else 0)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<LocationItem> = object : Parcelable.Creator<LocationItem> {
                override fun createFromParcel(`in`: Parcel): LocationItem {
                    return LocationItem(`in`)
                }

                override fun newArray(size: Int): Array<LocationItem?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {

        /**
         * Each link keeps its text and URL and becomes a clickable item with id 0, in the same
         * order.
         */
        fun transformSitePath(siteModels: ArrayList<LinkModel>): ArrayList<LocationItem> {
            val locs = ArrayList<LocationItem>()
            for (item in siteModels) {
                locs.add(LocationItem(0, item.getText(), item.url))
            }
            return locs
        }
    }
}
