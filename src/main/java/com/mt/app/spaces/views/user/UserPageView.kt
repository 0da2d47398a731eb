/*
 * Builds a user profile header from a UserPageModel. The constructor inflates the layout and
 * caches the child views. setModel then fills the avatar, rate widget, name widget, online state,
 * real name, age, address, status and action buttons, showing or hiding each block to match the
 * model. The avatar click set by loadAvatarOnAction reads ownerId at tap time, so it matches the
 * owner only after setModel has stored a user. Uploads go through the weakly held Uploader.
 * setUploadedAvatar later shows the new picture and stores photoId, which picks the mode value the
 * next avatar tap passes to the uploader.
 */
package com.mt.app.spaces.views.user

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.models.user.UserPageModel
import com.mt.app.spaces.models.user.friend.AddFriendModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class UserPageView(context: Context) : LinearLayout(context) {
    private lateinit var avatarView: CorneredImageView
    private lateinit var lastTimeView: TextView
    private lateinit var ownerRateContainer: LinearLayout
    private lateinit var strangerRateContainer: LinearLayout
    private lateinit var authorContainer: LinearLayout
    private lateinit var realNameView: TextView
    private lateinit var ageView: TextView
    private lateinit var addressView: TextView
    private lateinit var statusView: TextView
    private lateinit var triangleView: AppCompatImageView
    private val buttonsContainer: LinearLayout
    private val specialChoiceContainer: LinearLayout
    private val complainButton: ButtonView

    var user: UserPageModel? = null
    /**
     * Held weakly so this view does not keep a replaced name widget alive; setModel refreshes it
     * on every call.
     */
    private var authorRef: WeakReference<View?> = WeakReference(null)

    /**
     * Set by the host; while it is empty or cleared, an avatar tap does nothing.
     */
    var uploaderRef: WeakReference<Uploader> = WeakReference(null)
    /**
     * Forwarded unchanged to the uploader on each avatar tap.
     */
    var defaultDirId = 0
    /**
     * Zero until set; a value greater than zero makes the avatar tap send 23 instead of 7.
     */
    var photoId: Int = 0

    /**
     * Returns null when the widget has been collected or is not a ViewGroup.
     */
    fun authorView(): ViewGroup? {
        val o = authorRef.get()
        return if (o is ViewGroup) o else null
    }

    /**
     * Null until setModel has stored a model.
     */
    val ownerId: Int?
        get() = user?.outerId

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this
     * LinearLayout, then looks up and styles the avatar, the status bubble, its triangle and the
     * complain button once.
     */
    init {
        val root = LayoutInflater.from(context)
        root.inflate(R.layout.user_page_view, this, true)
        val avatar = findViewById<CorneredImageView>(R.id.avatar)
        avatar.setRadius(Toolkit.dpToPx(12))
        avatar.setColorBackground(SpacesApp.c(R.color.avatar_background))
        avatarView = avatar
        lastTimeView = findViewById(R.id.last_time)
        ownerRateContainer = findViewById(R.id.rate_widget_for_owner)
        strangerRateContainer = findViewById(R.id.rate_widget_for_stranger)
        authorContainer = findViewById(R.id.author_widget)
        realNameView = findViewById(R.id.real_name)
        ageView = findViewById(R.id.age)
        addressView = findViewById(R.id.address)
        val status = findViewById<TextView>(R.id.status)
        status.background = SpacDrawableUtils.getCorneredRect(R.color.info_background, 4)
        statusView = status
        val triangle = findViewById<AppCompatImageView>(R.id.triangle)
        triangle.setImageDrawable(SpacesApp.d(R.drawable.message_triangle_turned))
        triangle.setColorFilter(SpacesApp.c(R.color.info_background), PorterDuff.Mode.SRC_ATOP)
        triangleView = triangle
        buttonsContainer = findViewById(R.id.buttons_container)
        specialChoiceContainer = findViewById(R.id.special_choice_container)
        val complain = findViewById<ButtonView>(R.id.complain)
        complain.setTextColor(R.color.button_view_gray)
        complainButton = complain
    }

    /**
     * Only starts an upload when the page owner's id equals the signed-in user's id, which is 0
     * when there is none. For example, owner 5 and signed-in 5 opens the picture picker with a
     * limit of 1, while owner null, or owner 5 with signed-in 0, does nothing.
     */
    fun loadAvatarOnAction() {
        avatarView.setOnClickListener {
            val ownerId = ownerId
            val user = SpacesApp.getInstance().user
            val id = user?.outerId ?: 0
            if (ownerId != null && ownerId == id) {
                val uploader = uploaderRef.get()
                if (uploader != null) {
                    uploader.setLimit(1)
                    // upload mode depends on whether an avatar photo is already set
                    if (photoId > 0)
                        uploader.onMenuItemClick(R.id.picture, defaultDirId, 23)
                    else
                        uploader.onMenuItemClick(R.id.picture, defaultDirId, 7)
                }
            }
        }
    }

    /**
     * Requires nameWidget to be non-null, and avatar.URL when an avatar is present, or the !!
     * asserts throw. Containers are cleared before refilling, so a repeat call replaces content
     * instead of stacking it.
     */
    fun setModel(model: UserPageModel) {
        this.user = model
        if (model.avatar != null) {
            avatarView.setWidth(Toolkit.dp(model.avatar!!.width))
            avatarView.setHeight(Toolkit.dp(model.avatar!!.height))
            SpacesApp.loadPictureInView(model.avatar!!.URL!!, avatarView)
        }

        val rateWidget = model.rateWidget
        // Both slots are cleared so only one holds the widget: the owner slot when owner is true,
        // otherwise the stranger slot. With no rateWidget, both keep what they held.
        if (rateWidget != null) {
            if (rateWidget.owner) {
                ownerRateContainer.removeAllViews()
                strangerRateContainer.removeAllViews()
                ownerRateContainer.addView(rateWidget.display(context))
            } else {
                ownerRateContainer.removeAllViews()
                strangerRateContainer.removeAllViews()
                strangerRateContainer.addView(rateWidget.display(context))
            }
        }


        // The new name widget is remembered weakly so authorView can hand it out.
        authorContainer.removeAllViews()
        val v = model.nameWidget!!.display(context)
        authorRef = WeakReference(v)
        authorContainer.addView(v)

        // Online shows the fixed online string in green; otherwise the model's lastTime in the
        // inactive colour, each with a matching outlined background.
        if (model.isOnline) {
            lastTimeView.text = SpacesApp.s(R.string.online_loc)
            lastTimeView.setTextColor(SpacesApp.c(R.color.green))
            lastTimeView.background = SpacDrawableUtils.getAroundBackground(R.color.green, R.color.colorWhite)
        } else {
            lastTimeView.text = model.lastTime
            lastTimeView.setTextColor(SpacesApp.c(R.color.inactive))
            lastTimeView.background = SpacDrawableUtils.getAroundBackground(R.color.inactive, R.color.colorWhite)
        }

        // Example: "Ann" and "Lee" give "Ann Lee", while an empty name with "Lee" gives just
        // "Lee", because the name and its trailing space are dropped together.
        if (TextUtils.isEmpty(model.realName) && TextUtils.isEmpty(model.realSurname)) {
            realNameView.visibility = View.GONE
        } else {
            val name =
                    (if (!TextUtils.isEmpty(model.realName)) model.realName + " " else "") + model.realSurname
            realNameView.text = name
            realNameView.visibility = View.VISIBLE
        }

        if (!TextUtils.isEmpty(model.age)) {
            ageView.text = model.age
            ageView.visibility = View.VISIBLE
        } else {
            ageView.visibility = View.GONE
        }

        // The ", " separator is added only when both parts are non-empty. "Paris" and "France"
        // give "Paris, France", and a lone country gives just that country.
        if (TextUtils.isEmpty(model.city) && TextUtils.isEmpty(model.country)) {
            addressView.visibility = View.GONE
        } else {
            addressView.text = StringBuilder().apply {
                append(model.city ?: "")
                append(if (!TextUtils.isEmpty(model.city) && !TextUtils.isEmpty(model.country)) ", " else "")
                append(model.country ?: "")
            }.toString()
            addressView.setTextColor(SpacesApp.c(R.color.inactive))
            addressView.visibility = View.VISIBLE
        }

        // The triangle's left margin is half the avatar width converted to pixels; for example,
        // width 80 gives Toolkit.dp(40f). Without an avatar, the margin stays 0.
        if (!TextUtils.isEmpty(model.status)) {
            statusView.text = model.status
            statusView.visibility = View.VISIBLE
            triangleView.visibility = View.VISIBLE
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val avatar = model.avatar
            if (avatar != null) {
                params.leftMargin = Toolkit.dp(avatar.width / 2.0f)
            }
            triangleView.layoutParams = params

        } else {
            statusView.visibility = View.GONE
            triangleView.visibility = View.GONE
        }

        updateButtons(model)

        // A click first fetches the USER complaint reasons, then opens the complaint screen for
        // this model's outerId with empty ApiParams. When haveComplain is false, only visibility
        // changes and any earlier listener stays.
        if (model.haveComplain) {
            complainButton.setOnClickListener {
                ComplainController.getReasons(ObjectConst.TYPE.USER) { reasons ->
                    ComplainFragment.setupAndShow(ObjectConst.TYPE.USER, model.outerId, reasons, ApiParams()) {
                    }
                }
            }
            complainButton.visibility = View.VISIBLE
        } else
            complainButton.visibility = View.GONE
    }

    /**
     * An empty url leaves both the picture and photoId unchanged.
     */
    fun setUploadedAvatar(id: Int, url: String) {
        if (!TextUtils.isEmpty(url)) {
            SpacesApp.loadPictureInView(url, avatarView)
            this.photoId = id
        }
    }

    /**
     * Each along-button becomes a cell of width 0 and weight 1, so N buttons share the row
     * equally. ButtonViews get the grey-to-black text colour, and every view gets the shared state
     * background. The special choice container is cleared on every call, and an AddFriendModel
     * receives it with full-width params before its own view is built. An empty list hides the row
     * without clearing its old children.
     */
    fun updateButtons(model: UserPageModel) {
        specialChoiceContainer.removeAllViews()
        if (model.alongButtons.isEmpty()) {
            buttonsContainer.visibility = View.GONE
        } else {
            buttonsContainer.removeAllViews()
            model.alongButtons.forEach { button ->
                var view = if (button is AddFriendModel)
                    button.specialChoiceContainer(specialChoiceContainer,
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).let {
                        button.display(context)
                    }
                else button.display(context)
                view = view?.apply {
                    if (this is ButtonView) {
                        setTextColor(R.color.grey_to_black)
                    }
                    background = SpacesApp.d(R.drawable.button_view_state)
                }
                buttonsContainer.addView(view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1.0f })
            }
            buttonsContainer.visibility = View.VISIBLE
        }
    }


}
