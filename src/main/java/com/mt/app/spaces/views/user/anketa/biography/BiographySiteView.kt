/*
 * Shows one linked site in read mode as two gray buttons, one with the site URL and its favicon
 * and one with the nick, plus an access button. setModel picks the click targets from the model.
 * The site button leads to the search URL, and the nick button leads to the profile URL or,
 * failing that, the site URL. Each listener is attached only when its URL is neither null nor
 * empty.
 */
package com.mt.app.spaces.views.user.anketa.biography

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.GroupAccessFragment
import com.mt.app.spaces.models.user.anketa.biography.BiographyItemModel
import com.mt.app.spaces.views.base.ButtonView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BiographySiteView(context: Context): LinearLayout(context) {
    private val siteView: ButtonView
    private val nickView: ButtonView
    private val accessView: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.biography_site_view, this, true)

        var button = findViewById<ButtonView>(R.id.site)
        button.boldText()
        button.setOnlyTextColor(R.color.button_view_gray)
        siteView = button

        button = findViewById<ButtonView>(R.id.nick)
        button.setTextColor(R.color.button_view_gray)
        nickView = button

        accessView = findViewById(R.id.access)
    }

    fun setModel(model: BiographyItemModel.Site) {
        siteView.text = model.siteURL
        if (!TextUtils.isEmpty(model.faviconURL)) {
            // The favicon is set on the site button inside the load callback and sized to a 16 dp
            // square, while a failed load leaves the button without a new icon.
            SpacesApp.loadPictureWithCommand(model.faviconURL, object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    val resource = BitmapDrawable(SpacesApp.getInstance().resources, bitmap)
                    resource.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
                    siteView.setIcon(resource)
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            })
        }

        if (!TextUtils.isEmpty(model.searchURL)) {
            siteView.setOnClickListener {
                MainActivity.redirectOnClick(it, model.searchURL)
            }
        }

        // A null or empty nick is shown as a single space instead of as empty text.
        if(!TextUtils.isEmpty(model.nick)) {
            nickView.text = model.nick
        } else {
            nickView.text = " "
        }

        // The profile URL wins when both are present, so a nick that has both a profile and a site
        // URL opens the profile.
        if (!TextUtils.isEmpty(model.redirectProfileURL)) {
            nickView.setOnClickListener {
                MainActivity.redirectOnClick(it, model.redirectProfileURL)
            }
        } else if (!TextUtils.isEmpty(model.redirectSiteURL)) {
            nickView.setOnClickListener {
                MainActivity.redirectOnClick(it, model.redirectSiteURL)
            }
        }

        model.accessSettings?.let {
            GroupAccessFragment.transformToAccessButton(accessView, it)
        }
    }
}
