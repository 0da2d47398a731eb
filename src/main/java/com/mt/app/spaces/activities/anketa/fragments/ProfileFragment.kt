/*
 * Shows a user's profile page inside AnketaActivity and lets the owner replace their avatar.
 * loadContent asks AnketaController for the profile by the name and from arguments. On the UI
 * thread it then fills the links, gifts and bookmarks containers and passes the owner view,
 * remarks, tabs and rotation state to the host activity. Avatar results come back through the
 * fileUpload launcher, the user view's upload callback or onActivityResult, and all three feed one
 * lazily built Uploader. Each takes the first picture attachment, calls
 * AnketaController.photoEdit, hands the answer to updateAvatar and finally clears the uploader's
 * attachment URI.
 */
package com.mt.app.spaces.activities.anketa.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.activity.result.ActivityResultLauncher
import androidx.core.widget.NestedScrollView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AnketaActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.fragments.SpacFragment
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.result_contracts.UploadFileResultContract
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.files.UploadPopup
import com.mt.app.spaces.views.user.UserPageView
import java.lang.ref.WeakReference

/**
 * The fragment is both the Observation listener registered in onCreate and the UploadListener
 * given to its own Uploader, so observation events and upload progress both arrive here.
 */
class ProfileFragment : SpacFragment(), Observation.OnActionListener, AttachModel.UploadListener {
    private var linksContainer: LinearLayout? = null
    private var giftsContainer: LinearLayout? = null
    private var bookmarksContainer: LinearLayout? = null
    private var mScroller: NestedScrollView? = null
    /**
     * Set in onStart while an upload runs; onUploaded and onDestroyView dismiss it and set it back
     * to null.
     */
    var attachPopup: PopupWindow? = null
    /**
     * name and from are read from the arguments and default to empty strings; both go to
     * getProfile, and name is also compared with the signed-in user's name in onAction.
     */
    private var name = ""
    private var from = ""
    /**
     * Stays null until getUploader first runs; onRequestPermissionsResult reads this field
     * directly and does not create it.
     */
    private var mUploader: Uploader? = null
    /**
     * Registered in a property initializer because activity-result launchers must be registered
     * before the fragment reaches STARTED.
     */
    val fileUpload: ActivityResultLauncher<Intent> = registerForActivityResult(UploadFileResultContract()) { intent ->
        try {
            intent?.let { i ->
                val attachments = getUploader().parseAttachment(i.getIntExtra("code", 0), i, this@ProfileFragment)
                // Only the first parsed attachment is used; an empty list means nothing is
                // updated.
                if (attachments.isNotEmpty()) {
                    val attach: AttachModel = attachments[0]
                    if (attach is AttachModel.PictureAttachModel) {
                        // A null picture skips the edit call; otherwise outerId > 0 becomes the
                        // first updateAvatar argument, so an outerId of 0 passes false.
                        attach.picture?.also { picture ->
                            AnketaController.photoEdit(picture.outerId) { photoEditInfo ->
                                SpacesApp.runUI {
                                    (activity as? AnketaActivity)?.updateAvatar(picture.outerId > 0,
                                        photoEditInfo.chooseArea,
                                        photoEditInfo.avatar)
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even if parsing throws or the intent is null, so a stale URI is never left on
            // the uploader for the next pick.
            getUploader().setAttachmentUri(null)
        }
    }

    override fun onAction(id : Int, vararg obj : Any?) {
        // Reacts only to the id registered in onCreate, and only on the signed-in user's own page;
        // with no user the right side is null and never equals name.
        if(id == 86 && name == SpacesApp.getInstance().user?.name) {
            loadContent()
        }
    }
    /**
     * Pull-to-refresh reloads the whole page; loadContent turns the spinner off when the data
     * arrives.
     */
    override fun onSwipeRefresh() {
        loadContent()
    }

    /**
     * Returns null once onDestroyView has cleared the scroller.
     */
    override fun viewForScroll(): View? {
        return mScroller
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both fields stay empty and the profile request is sent with empty
        // strings.
        if(arguments != null) {
            name = requireArguments().getString("name", "")
            from = requireArguments().getString("from", "")
        }
        Observation.getInstance().addListener(this, 86)
        // Builds the uploader up front; requireActivity works here because onCreate runs after the
        // fragment is attached.
        getUploader()
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only after onCreateView has bound the containers the response handler
        // fills.
        loadContent()
    }

    override fun onResume() {
        // Runs on every resume; if the host is not an AnketaActivity the call is skipped.
        super.onResume()
        (activity as? AnketaActivity)?.updateLocation(1)
    }

    /**
     * Fixed value handed to UserPageView.setDefaultDirId in loadContent.
     */
    private fun getDefaultDirId() : Long {
        return -2
    }


    private fun loadContent() {
        // All view work in the response handler is wrapped in SpacesApp.runUI; containers cleared
        // in onDestroyView make the matching blocks skip.
        AnketaController.getProfile(name, from) { profileData ->
            SpacesApp.runUI {
                // Without an ownerWidget the activity's user header is not updated at all.
                profileData.ownerWidget?.also { ownerWidget ->
                    val userView =
                        ownerWidget.display(SpacesApp.context(context)) as UserPageView
                    // The author area is disabled so it cannot be interacted with on this page.
                    userView.authorView()?.also { authorView ->
                        SpacDrawableUtils.enableViewGroup(authorView,
                            false)
                    }
                    userView.setDefaultDirId(getDefaultDirId())
                    // A photoId of 0 or less marks the user as having no avatar.
                    userView.setHaveAvatar(ownerWidget.photoId > 0)
                    // The view holds the shared uploader only through a WeakReference.
                    userView.setUploaderRef(WeakReference(getUploader()))
                    // Same pipeline as fileUpload: first picture attachment, photoEdit,
                    // updateAvatar, then the URI is cleared in finally.
                    userView.setOnUploadResult { requestCode: Int, data: Intent ->
                        try {
                            val attachments = getUploader().parseAttachment(requestCode,
                                data,
                                this@ProfileFragment)
                            if (attachments.isNotEmpty()) {
                                val attach: AttachModel = attachments[0]
                                if (attach is AttachModel.PictureAttachModel) {
                                    attach.picture?.also { picture ->
                                        AnketaController.photoEdit(picture.outerId) { photoEditInfo ->
                                            SpacesApp.runUI {
                                                (activity as? AnketaActivity)?.updateAvatar(picture.outerId > 0,
                                                    photoEditInfo.chooseArea,
                                                    photoEditInfo.avatar)
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            getUploader().setAttachmentUri(null)
                        }
                    }
                    userView.loadAvatarOnAction()
                    (activity as? AnketaActivity)?.updateUser(userView)
                }

                // Views are cleared first so a refresh replaces the list instead of appending a
                // second copy.
                linksContainer?.also { linkContainer ->
                    linkContainer.removeAllViews()
                    // Each section gets its own full-width vertical LinearLayout, added to the
                    // links container after its links.
                    for (linkSections in profileData.linksSections) {
                        val lContainer = LinearLayout(SpacesApp.context(context))
                        lContainer.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                        lContainer.orientation = LinearLayout.VERTICAL
                        for (link in linkSections) {
                            val subLink = link.subLink
                            // Links with a subLink become a FrameLayout with the main button and a
                            // service button on its right; the rest become a plain button with an
                            // arrow.
                            if (subLink != null) {
                                val subContainer =
                                    FrameLayout(SpacesApp.context(context))
                                link.label?.also { label ->
                                    val button = ButtonView(
                                        SpacesApp.context(context),
                                        label.standardIcon,
                                        label.text,
                                        false
                                    )
                                    // A blank count string means no counter is shown.
                                    if (label.count.isNotBlank()) {
                                        button.setCount(label.count, label.newCount, true)
                                    }
                                    // An online count wins over addText: the extra text appears
                                    // only when onlineCount is 0 or less.
                                    if (label.onlineCount > 0) {
                                        val online = ButtonView(SpacesApp.context(button.context),
                                            null,
                                            SpacesApp.s(R.string.online_loc))
                                        online.setTextColor(R.color.green_to_black)
                                        online.setCount(label.onlineCount, null, true)
                                        online.boldText()
                                        button.setAdditionalWidget(online, true)
                                    } else {
                                        link.addText?.also { text ->
                                            val addText = ButtonView(SpacesApp.context(button.context), null, text.text)
                                            addText.setTextColor(R.color.button_view_gray)
                                            if (text.count.isNotBlank()) {
                                                addText.setCount(text.count, null, true)
                                            }
                                            button.setAdditionalWidget(addText, true)
                                        }
                                    }
                                    button.setTextColor(R.color.link, false, false)
                                    button.setOnClickListener { w: View? ->
                                        MainActivity.redirectOnClick(
                                            w, link.url
                                        )
                                    }
                                    subContainer.addView(button)
                                }
                                // The service button sits on top of the main button inside the
                                // same FrameLayout.
                                subLink.label?.also { lab ->
                                    val serviceButton = ButtonView(SpacesApp.context(context),
                                        lab.standardIcon,
                                        lab.text,
                                        true)
                                    serviceButton.background =
                                        SpacDrawableUtils.getAroundBackground(R.color.blue_button)
                                    serviceButton.setTextColor(R.color.button_view, false, false)
                                    serviceButton.makeThin()
                                    serviceButton.setOnClickListener { w: View? ->
                                        MainActivity.redirectOnClick(
                                            w, subLink.url
                                        )
                                    }
                                    val lp =
                                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT)
                                    // Leaves 6dp above and below and 12dp from the right edge.
                                    lp.setMargins(0,
                                        Toolkit.dpToPx(6),
                                        Toolkit.dpToPx(12),
                                        Toolkit.dpToPx(6))
                                    // Pins the service button to the right edge, centered
                                    // vertically against the main button.
                                    lp.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                                    subContainer.addView(serviceButton, lp)
                                }
                                // Added even when neither label exists, which leaves an empty
                                // FrameLayout in the section.
                                lContainer.addView(subContainer)
                            } else {
                                link.label?.also { label ->
                                    val button = ButtonView(
                                        SpacesApp.context(context),
                                        label.standardIcon,
                                        label.text,
                                        false
                                    )
                                    // Only links without a subLink show the arrow.
                                    button.showArrow()
                                    if (label.count.isNotBlank()) {
                                        button.setCount(label.count,
                                            label.newCount,
                                            true)
                                    }
                                    // Same precedence as above: the online counter replaces any
                                    // addText.
                                    if (label.onlineCount > 0) {
                                        val online =
                                            ButtonView(SpacesApp.context(button.context),
                                                null,
                                                SpacesApp.s(R.string.online_loc))
                                        online.setTextColor(R.color.green_to_black)
                                        online.setCount(label.onlineCount, null, true)
                                        online.boldText()
                                        button.setAdditionalWidget(online, true)
                                    } else {
                                        link.addText?.also { text ->
                                            val addText = ButtonView(
                                                SpacesApp.context(button.context),
                                                null,
                                                text.text
                                            )
                                            addText.setTextColor(R.color.button_view_gray)
                                            if (text.count.isNotBlank()) {
                                                addText.setCount(text.count, null, true)
                                            }
                                            button.setAdditionalWidget(addText, true)
                                        }
                                    }
                                    button.setTextColor(R.color.link, false, false)
                                    button.setOnClickListener { w: View? ->
                                        MainActivity.redirectOnClick(
                                            w, link.url
                                        )
                                    }
                                    lContainer.addView(button)
                                }
                            }
                        }
                        linkContainer.addView(lContainer)
                    }
                }
                // The page-level remarks widget is preferred, and the owner's own remarks are used
                // only when it is null.
                val ownerRemarks = profileData.remarksWidget ?: profileData.ownerWidget?.remarksWidget
                (activity as? AnketaActivity)?.updateRemarks(ownerRemarks)
                giftsContainer?.also { gifts ->
                    gifts.removeAllViews()
                    // A gifts list is displayed when present; otherwise a buy-gifts button is
                    // offered, and nothing is shown if both are missing.
                    if(profileData.gifts != null) {
                        profileData.gifts?.also { giftsList ->
                            gifts.addView(giftsList.display(SpacesApp.context(context)))
                        }
                    } else {
                        profileData.buyGifts?.also { buyGifts ->
                            buyGifts.label?.also { label ->
                                val button = ButtonView(SpacesApp.context(context), label.standardIcon, label.text, true)
                                button.setTextColor(R.color.button_view)
                                button.setOnClickListener { v ->
                                    MainActivity.redirectOnClick(v, buyGifts.url)
                                }
                                gifts.addView(button)
                            }
                        }
                    }
                }
                bookmarksContainer?.also { bookmarks ->
                    bookmarks.removeAllViews()
                    // The container is hidden entirely when there is no bookmark widget, so no
                    // empty space remains.
                    if(profileData.bookmarkWidget != null) {
                        profileData.bookmarkWidget?.also { bookmarkWidget ->
                            bookmarks.addView(bookmarkWidget.display(SpacesApp.context(context)))
                        }
                        bookmarks.visibility = View.VISIBLE
                    } else {
                        bookmarks.visibility = View.GONE
                    }
                }
                (activity as? AnketaActivity)?.updateRotated(profileData.rotated)
                (activity as? AnketaActivity)?.createTabs(profileData.tabs, profileData.activityError, profileData.blacklistUrl)
                // Stops the refresh spinner started by onSwipeRefresh; mSwipeRefreshLayout is a
                // weak reference and may already be empty.
                mSwipeRefreshLayout.get()?.also { swipeRefresh ->
                    if (swipeRefresh.isRefreshing) {
                        swipeRefresh.isRefreshing = false
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener calls into the activity, so it is removed before the views are dropped.
        mScroller?.setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
        mScroller = null
        linksContainer = null
        giftsContainer = null
        // The popup is dismissed here so it does not stay on screen after the fragment's views are
        // gone.
        attachPopup?.dismiss()
        attachPopup = null
        bookmarksContainer = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_profile, container, false)
        // Every scroll change passes scrollY to the host so it can adjust its action bar.
        v.findViewById<NestedScrollView>(R.id.profile_scroll).also { scroller ->
            scroller.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
                (activity as? AnketaActivity)?.checkActionBarScrollPositionFromContent(scrollY)
            }
            mScroller = scroller
        }
        linksContainer = v.findViewById(R.id.links)
        giftsContainer = v.findViewById(R.id.gifts)
        bookmarksContainer = v.findViewById(R.id.bookmarks_container)
        return v
    }

    /**
     * Shows an UploadPopup for the attachment under the activity's anchor; with no anchor or a
     * non-AnketaActivity host, no popup is created.
     */
    override fun onStart(attach : AttachModel, active : Boolean) {
        (activity as? AnketaActivity)?.getAnchor()?.also { anchor ->
            attachPopup = PopupWindow(UploadPopup(SpacesApp.context(context), attach), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
                // The true argument makes the popup focusable, and the elevation gives it a
                // shadow.
                elevation = 12f
            }
            attachPopup?.showAsDropDown(anchor, 0, 0)
        }
    }

    /**
     * Progress updates are ignored; the popup shows no progress from this method.
     */
    override fun onProgress(attach : AttachModel?, uploaded : Int, maxCount : Int) {
    }

    /**
     * Only picture attachments with a picture update the avatar and close the popup; other types
     * leave the popup open.
     */
    override fun onUploaded(attach : AttachModel, active : Boolean) {
        SpacesApp.runUI {
            if(attach is AttachModel.PictureAttachModel) {
                attach.picture?.also { picture ->
                    AnketaController.photoEdit(picture.outerId) { photoEditInfo ->
                        SpacesApp.runUI {
                            (activity as? AnketaActivity)?.updateAvatar(picture.outerId > 0,
                                photoEditInfo.chooseArea,
                                photoEditInfo.avatar)
                        }
                    }
                    attachPopup?.dismiss()
                    attachPopup = null
                }
            }
        }
    }

    /**
     * Shows the error in the open popup, with an empty string when the exception has no message;
     * nothing happens once the popup is gone.
     */
    override fun onFailed(attach : AttachModel?, ex : Exception) {
        (attachPopup?.contentView as? UploadPopup)?.onError(ex.message ?: "")
    }

    /**
     * Treats the first attachment the same way as a finished upload: a picture triggers photoEdit
     * and then updateAvatar.
     */
    override fun onPermissionRequested(attaches : List<AttachModel>) {
        if(attaches.isNotEmpty()) {
            val attach: AttachModel = attaches[0]
            if(attach is AttachModel.PictureAttachModel) {
                attach.picture?.also { picture ->
                    AnketaController.photoEdit(picture.outerId) { photoEditInfo ->
                        SpacesApp.runUI {
                            (activity as? AnketaActivity)?.updateAvatar(picture.outerId > 0,
                                photoEditInfo.chooseArea,
                                photoEditInfo.avatar)
                        }
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode : Int, permissions : Array<out String>, grantResults : IntArray) {
        // Forwards permission results only if the uploader already exists; it is not created here.
        mUploader?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        try {
            // Cancelled or failed results skip parsing, yet the finally block still clears the
            // attachment URI.
            if(resultCode == Activity.RESULT_OK) {
                val attachments = getUploader().parseAttachment(requestCode, data, this@ProfileFragment)
                if (attachments.isNotEmpty()) {
                    val attach: AttachModel = attachments[0]
                    if (attach is AttachModel.PictureAttachModel) {
                        attach.picture?.also { picture ->
                            AnketaController.photoEdit(picture.outerId) { photoEditInfo ->
                                SpacesApp.runUI {
                                    (activity as? AnketaActivity)?.updateAvatar(picture.outerId > 0,
                                        photoEditInfo.chooseArea,
                                        photoEditInfo.avatar)
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            getUploader().setAttachmentUri(null)
        }
    }

    /**
     * Lazy, single instance: the first call builds and stores the uploader and later calls return
     * it; requireActivity throws if the fragment is not attached.
     */
    private fun getUploader(): Uploader {
        return if(mUploader != null) {
            mUploader as Uploader
        } else {
            val uploader = Uploader(requireActivity(), this@ProfileFragment, 1)
            val params = ApiParams()
            // The extra "User_photo" parameter is set on the uploader through setSpecialApiParams
            // before it is stored.
            params.put("User_photo", 1)
            uploader.setSpecialApiParams(params)
            mUploader = uploader
            uploader
        }
    }
}
