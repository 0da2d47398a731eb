/*
 * Shows one directory row. A layout is inflated into this view, and the icon, title and click
 * handler are filled from a DirModelForView. A count badge is chosen only after the title has been
 * laid out. setModel can be called again on the same view, because each call sets the icon width
 * and visibility, the title, both count views and the listener anew. The count decision runs in a
 * task posted to the title after the new text is set.
 */
package com.mt.app.spaces.views.files.dir

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.dir.DirModelForView
import com.mt.app.spaces.utils.SpacDrawableUtils
import java.io.IOException

class DirListItemView(context: Context) : RelativeLayout(context) {

    private lateinit var mTitleView: TextView
    private lateinit var mIconView: AppCompatImageView
    private lateinit var mCountView: TextView
    private lateinit var mCountBigTextView: TextView

    init {
        // attachToRoot true puts the inflated children directly under this RelativeLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.dir_list_item, this, true)

        val titleView: TextView = findViewById(R.id.title)
        // Uniform autosize shrinks the title text to fit its bounds; here it is enabled only on
        // Android O (API 26) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        }
        mTitleView = titleView
        mIconView = findViewById(R.id.icon)
        mCountView = findViewById(R.id.count)
        mCountBigTextView = findViewById(R.id.count_big_text)

    }

    fun setModel(model: DirModelForView) {
        // With a drawable, the icon gets a 31 dp slot and is shown. Without one, it shrinks to a 1
        // dp slot and is INVISIBLE rather than keeping its full width.
        if (model.getIconDrawable() != null) {
            try {
                mIconView.setImageDrawable(model.getIconDrawable())
            } catch (e: IOException) {
                e.printStackTrace()
            }
            mIconView.layoutParams.width = Toolkit.dpToPx(31)
            mIconView.visibility = View.VISIBLE
        } else {
            mIconView.layoutParams.width = Toolkit.dpToPx(1)
            mIconView.visibility = View.INVISIBLE
        }
        mTitleView.text = model.name


        // The line count is only known after layout, so the counter is placed afterwards
        mTitleView.post {
            if (model.needCount) {
                // A title that wraps to more than one line uses count_big_text, and a single-line
                // title uses count; the other view is set GONE. For example, a title laid out on 2
                // lines shows model.count in count_big_text.
                if (mTitleView.lineCount > 1) {
                    mCountView.visibility = View.GONE
                    mCountBigTextView.visibility = View.VISIBLE
                    mCountBigTextView.text = model.count.toString()
                    mCountBigTextView.setTextColor(AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.button_view_gray))
                    mCountBigTextView.setBackground(SpacDrawableUtils.getRectStroke(R.color.button_view_gray))
                } else {
                    mCountBigTextView.visibility = View.GONE
                    mCountView.visibility = View.VISIBLE
                    mCountView.text = model.count.toString()
                    mCountView.setTextColor(AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.button_view_gray))
                    mCountView.setBackground(SpacDrawableUtils.getRectStroke(R.color.button_view_gray))
                }
            } else {
                // Without needCount both count views are hidden, which also clears a count shown
                // for an earlier model.
                mCountView.visibility = View.GONE
                mCountBigTextView.visibility = View.GONE
            }

        }
        // Replaces the listener set by any earlier setModel call on this view.
        setOnClickListener(model.onClickListener)
    }
}
