/*
 * Shows one linked site in edit mode. It has a bold link-colored button with the site URL and,
 * once loaded, its favicon, plus the nick and an access button. setModel fills these views from a
 * Site model. The favicon arrives asynchronously through a load callback, which sets the icon on
 * the title button after setModel has returned.
 */
package com.mt.app.spaces.views.user.anketa.biography

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.GroupAccessFragment
import com.mt.app.spaces.models.user.anketa.biography.BiographyItemModel
import com.mt.app.spaces.views.base.ButtonView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BiographySiteEditView(context: Context): LinearLayout(context) {
    private val siteTitleView: ButtonView
    private val accessView: ButtonView
    private val nickView: TextView
    private val editContainer: LinearLayout
    private val editView: ButtonView
    private val deleteView: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.biography_site_edit_view, this, true)

        var button = findViewById<ButtonView>(R.id.site_title)
        button.boldText()
        button.makeThinner()
        button.setOnlyTextColorUno(R.color.link)
        siteTitleView = button

        accessView = findViewById(R.id.access)
        nickView = findViewById(R.id.nick)
        editContainer = findViewById(R.id.edit_container)
        button = findViewById<ButtonView>(R.id.edit)
        button.setTextColor(R.color.button_view_gray)
        editView = button
        button = findViewById<ButtonView>(R.id.delete)
        button.setTextColor(R.color.button_view_gray)
        deleteView = button
    }

    fun setModel(model: BiographyItemModel.Site) {
        siteTitleView.text = model.siteURL
        // The button shows siteURL, but a click opens redirectSiteURL, and only when that value is
        // neither null nor empty.
        siteTitleView.setOnClickListener {
            if(!TextUtils.isEmpty(model.redirectSiteURL)) {
                MainActivity.redirectOnClick(it, model.redirectSiteURL)
            }
        }

        // No load is started for a null or empty favicon URL.
        if (!TextUtils.isEmpty(model.faviconURL)) {
            SpacesApp.loadPictureWithCommand(model.faviconURL, object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    // Wrapping the bitmap with the app's resources gives the drawable the display
                    // density. The bounds are then fixed at a 16 dp square, so every favicon
                    // appears the same size whatever its pixel size.
                    val resource = BitmapDrawable(SpacesApp.getInstance().resources, bitmap)
                    resource.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                    siteTitleView.setIcon(resource)
                }

                // On failure, and before loading begins, the callbacks do nothing, so the title
                // button keeps whichever icon it already had.
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            })
        }

        nickView.text = model.nick

        model.accessSettings?.let {
            GroupAccessFragment.transformToAccessButton(accessView, it)
        }
    }
}
