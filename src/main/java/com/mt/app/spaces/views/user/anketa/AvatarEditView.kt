/*
 * Shows the user's avatar with rounded corners, plus a button for choosing a new one. setAvatar
 * sizes the image from a preview model and loads its URL. setUploadedAvatar replaces the picture
 * from a URL. setOnClick sends taps on either the image or the button to one callback.
 */
package com.mt.app.spaces.views.user.anketa

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import cz.msebera.android.httpclient.util.TextUtils

class AvatarEditView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val avatarView: CorneredImageView
    private val chooseButton: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.avatar_edit_view, this, true)
        avatarView = findViewById(R.id.avatar)
        avatarView.radius = Toolkit.dpToPx(6)
        avatarView.colorBackground = SpacesApp.c(R.color.avatar_background)
        chooseButton = findViewById<ButtonView>(R.id.choose_avatar).apply {
            makeThin(true)
            setTextColor(R.color.blue_to_blue)
        }
    }

    fun setAvatar(model: PreviewPictureModel) {
        // The model's width and height pass through Toolkit.dp before they are applied. The url is
        // force-unwrapped, so setAvatar requires a model whose url is not null.
        avatarView.setWidth(Toolkit.dp(model.width))
        avatarView.setHeight(Toolkit.dp(model.height))
        SpacesApp.loadPictureInView(model.url!!, avatarView)
    }

    fun setOnClick(onClick: () -> Unit) {
        // Both listeners call the same callback, so a later setOnClick call replaces the handler
        // on both views.
        avatarView.setOnClickListener { onClick() }
        chooseButton.setOnClickListener { onClick() }
    }

    fun setUploadedAvatar(url: String) {
        // An empty URL is ignored, and the picture already shown stays in place.
        if (!TextUtils.isEmpty(url)) SpacesApp.loadPictureInView(url, avatarView)
    }
}
