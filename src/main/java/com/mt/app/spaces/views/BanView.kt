/*
 * Fills a user page card from a UserPageModel. The card shows the avatar, name widget, online or
 * last-seen badge, real name, age, address, and a status bubble with a pointer triangle. The init
 * block inflates user_page_view and styles the fixed parts once. setModel may be called again with
 * another model, and it shows or hides each optional row depending on whether its text is empty.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.user.UserPageModel
import com.mt.app.spaces.utils.SpacDrawableUtils

class BanView(context: Context?) : LinearLayout(context) {
    private val avatarView: CorneredImageView
    private val lastTimeView: TextView
    private val authorContainer: LinearLayout
    private val realNameView: TextView
    private val ageView: TextView
    private val addressView: TextView
    private val statusView: TextView
    private val triangleView: AppCompatImageView

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.user_page_view, this, true)
        avatarView = findViewById(R.id.avatar)
        // Rounds the avatar corners by 12 dp converted to pixels.
        avatarView.radius = Toolkit.dpToPx(12)
        avatarView.colorBackground = SpacesApp.c(R.color.avatar_background)
        lastTimeView = findViewById(R.id.last_time)
        authorContainer = findViewById(R.id.author_widget)
        realNameView = findViewById(R.id.real_name)
        ageView = findViewById(R.id.age)
        addressView = findViewById(R.id.address)
        statusView = findViewById<TextView>(R.id.status).also { status ->
            status.background = SpacDrawableUtils.getCorneredRect(R.color.info_background, 4)
        }
        // The triangle is tinted with the same info_background color as the status bubble, so the
        // two read as one shape.
        triangleView = findViewById<AppCompatImageView>(R.id.triangle).also { triangle ->
            triangle.setImageDrawable(SpacesApp.d(R.drawable.message_triangle_turned))
            triangle.setColorFilter(
                SpacesApp.c(R.color.info_background),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    fun setModel(model: UserPageModel) {
        // The avatar size comes from the model in dp. When an avatar is present, its url must be
        // non-null, or the !! throws.
        model.avatar?.also {
            avatarView.width = Toolkit.dp(it.width)
            avatarView.height = Toolkit.dp(it.height)
            SpacesApp.loadPictureInView(it.url!!, avatarView)
        }

        // Clearing the container first keeps repeated setModel calls from stacking name widgets.
        // nameWidget must be non-null.
        authorContainer.removeAllViews()
        authorContainer.addView(model.nameWidget!!.display(context))

        // An online user gets a green badge with the online_loc text. Otherwise the lastTime text
        // is shown in the inactive color.
        if (model.isOnline) {
            lastTimeView.text = SpacesApp.s(R.string.online_loc)
            lastTimeView.setTextColor(SpacesApp.c(R.color.green))
            lastTimeView.background =
                SpacDrawableUtils.getAroundBackground(R.color.green, R.color.colorWhite)
        } else {
            lastTimeView.text = model.lastTime
            lastTimeView.setTextColor(SpacesApp.c(R.color.inactive))
            lastTimeView.background =
                SpacDrawableUtils.getAroundBackground(R.color.inactive, R.color.colorWhite)
        }

        // The real name row is hidden only when both parts are empty. For example, "Ann" and "Lee"
        // give "Ann Lee". An empty first name leaves just the surname, with no leading space.
        if (TextUtils.isEmpty(model.realName) && TextUtils.isEmpty(model.realSurname)) {
            realNameView.visibility = View.GONE
        } else {
            realNameView.text =
                ((if (TextUtils.isEmpty(model.realName)) "" else model.realName + " ") + model.realSurname)
            realNameView.visibility = View.VISIBLE
        }

        if (!TextUtils.isEmpty(model.age)) {
            ageView.text = model.age
            ageView.visibility = View.VISIBLE
        } else {
            ageView.visibility = View.GONE
        }

        // The comma is added only when both parts are non-empty, so "Oslo" and "Norway" give
        // "Oslo, Norway".
        if (TextUtils.isEmpty(model.city) && TextUtils.isEmpty(model.country)) {
            addressView.visibility = View.GONE
        } else {
            addressView.text = (model.city + (if (!TextUtils.isEmpty(model.city) &&
                !TextUtils.isEmpty(model.country)
            ) ", "
            else "") + model.country)
            addressView.visibility = View.VISIBLE
        }

        if (!TextUtils.isEmpty(model.status)) {
            statusView.text = model.status
            statusView.visibility = View.VISIBLE
            triangleView.visibility = View.VISIBLE

            // Fresh wrap-content params replace the triangle's previous ones on each call. The
            // left margin is half the avatar width, which places the triangle's left edge at the
            // avatar's horizontal middle.
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // Example: an 80 dp wide avatar gives a 40 dp margin; without an avatar there is none.
            params.leftMargin = Toolkit.dp((model.avatar?.width ?: 0) / 2f)
            triangleView.layoutParams = params
        } else {
            statusView.visibility = View.GONE
            triangleView.visibility = View.GONE
        }
    }
}
