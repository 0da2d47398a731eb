/*
 * Shows one main-page tile, a tappable row with an icon from the app's assets and a title, filled
 * from a MainPageTileModel. The init block inflates the layout and looks up the child views once.
 * setModel then sets the row's description, its click redirect, its icon and its text. It can be
 * called again on the same view to show another model.
 */
package com.mt.app.spaces.views.index

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.util.Log
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.models.index.MainPageTileModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import java.io.IOException

class MainPageTileView(context: Context) : LinearLayout(context) {
	private val mIconView: ImageView
	private val mTitleView: TextView
	private val mAll: LinearLayout

	init {
		LayoutInflater.from(context).inflate(R.layout.main_page_tile_view, this, true)

		mAll = findViewById(R.id.all)

		// The row's background switches from white to the pressed color while the row is touched.
		mAll.background = SpacDrawableUtils.getColorBackground(R.color.colorWhite,
				R.color.btn_mail_links_pressed)

		mIconView = findViewById(R.id.icon)
		mTitleView = findViewById(R.id.title)
	}

	fun setModel(model: MainPageTileModel) {
		mAll.contentDescription = model.title
		// The listener captures the model, so the url is read when the row is tapped rather than
		// when setModel runs.
		mAll.setOnClickListener { view ->
			val url = model.url
			MainActivity.redirectOnClick(view, url!!)
		}

		try {
			// For icon "mail" this opens "tile_main/mail_2x.png". If the asset is missing, the
			// IOException is caught and logged, and the icon view is cleared.
			val drawable = SpacesApp.getInstance().assets.open("tile_main/" + model.icon + "_2x.png").use {
				// use closes the asset stream whether decoding succeeds or throws.
				Drawable.createFromStream(it, null)
			}
			mIconView.setImageDrawable(drawable)
		} catch (e: IOException) {
			val message = "Bad icon in native item! $e"
			Log.e("MainPageTileView", message)
			mIconView.setImageDrawable(null)
		}

		mTitleView.text = model.title
	}
}
