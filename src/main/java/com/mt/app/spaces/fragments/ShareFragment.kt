/*
 * Lets the user share a site object either as a new blog record or as a mail message, and also
 * opens the Android system share sheet for it. setupAndShow posts getObjectShare to the api/diary
 * action, and showFragment turns the response's "widget" into a display model. It packs that model
 * and the object's id, type, optional tab and optional diary error into a Bundle, then shows the
 * dialog. onCreateDialog reads those arguments back before createView builds the UI, which reads
 * them. The pair mCurrentTab and diaryShareError decide which containers, send button and error
 * box are visible, and the send button dispatches on mCurrentTab.
 */
package com.mt.app.spaces.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Parcelable
import android.service.chooser.ChooserTarget
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.CopyLinkActivity
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.Access
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.CommonController
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.diary.DiaryShareModel
import com.mt.app.spaces.models.files.FileInlineModel
import com.mt.app.spaces.models.forum.ForumShareModel
import com.mt.app.spaces.views.AccessView
import com.mt.app.spaces.views.MessageBoxView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.SpacTabLayout

import java.lang.ref.WeakReference

import org.json.JSONObject

class ShareFragment : DialogFragment() {
	/**
	 * Model read from the "model" argument; its display() view is placed at the top of the dialog.
	 */
	private var mShareModel: BaseModel? = null
	/**
	 * Object type and id come from the "type" and "id" arguments, default -1, and are passed
	 * unchanged to both share calls.
	 */
	private var mObjectType = 0
	private var mObjectId = 0

	/**
	 * Holds TYPE.BLOG or TYPE.MAIL; written by onCreateDialog and the tab listener, read by the
	 * send click handler.
	 */
	private var mCurrentTab = TYPE.BLOG
	/**
	 * A non-empty value means blog sharing was refused: on the blog tab the blog form and send
	 * button are hidden and the error box is shown instead.
	 */
	private var diaryShareError = ""
	private var diaryErrorView: MessageBoxView? = null
	private var mSendButton: ButtonView? = null
	private var mObjectContainer: LinearLayout? = null
	private var mBlogContainer: LinearLayout? = null
	private var mMailContainer: LinearLayout? = null
	private var mTabs: SpacTabLayout? = null
	private var customView: View? = null
	private var mAccessView: AccessView? = null
	private var mCommentAccessView: AccessView? = null
	private var mAdultOnlyView: AppCompatCheckBox? = null
	private var mBlogMessageView: EditText? = null
	private var mMailMessageView: EditText? = null
	private var mUsersListContainer: FrameLayout? = null
	private var mSelectUsersButton: ButtonView? = null
	private var mSelectUsersContainer: LinearLayout? = null
	/**
	 * Non-null while the contact picker is open in the child fragment manager; the select-users
	 * button uses it as an open/close toggle.
	 */
	private var mailSelectorFragment: NewMessageFragment? = null
	/**
	 * Semicolon-joined usernames, e.g. {"ann","bob"} becomes "ann;bob"; passed whole to
	 * MessagesController.shareMessage.
	 */
	private var receiver = ""



	/**
	 * Restyles the single send button for the given tab: blog gets a plus icon, white background
	 * and an 8dp top margin, mail gets a mail icon and no margins. Any other value leaves the
	 * button as it is.
	 */
	private fun sendButtonAppearance(type: Int) {
		when (type) {
			TYPE.BLOG -> {
				mSendButton?.apply {
					text = SpacesApp.s(R.string.create_record)
					setIcon(R.drawable.ic_plus)
					background = SpacesApp.d(R.drawable.button_view_state_white)
					val params = LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
					)
					params.setMargins(0, Toolkit.dpToPx(8), 0, 0)
					layoutParams = params
				}
			}
			TYPE.MAIL -> {
				mSendButton?.apply {
					text = SpacesApp.s(R.string.send)
					setIcon(R.drawable.ic_mail_menu)
					background = SpacesApp.d(R.drawable.button_view_state_up)
					val params = LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
					)
					params.setMargins(0, 0, 0, 0)
					layoutParams = params
				}
			}
		}
	}

	/**
	 * Builds the whole dialog body; it dereferences mShareModel and reads mCurrentTab and
	 * diaryShareError, so those must already be set from the arguments.
	 */
	fun createView(inflater: LayoutInflater): View {
		val adultOnly: AppCompatCheckBox

		val view = inflater.inflate(R.layout.share_fragment, null, false)

		mObjectContainer = view.findViewById<LinearLayout>(R.id.object_container)
		mObjectContainer!!.addView(mShareModel!!.display(view.getContext()))

		mTabs = view.findViewById<SpacTabLayout>(R.id.tabs)
		// Tabs are added in TAB_TYPES order, so a tab's position maps back to its type through
		// TAB_TYPES[position]. The initial select() runs before the listener is attached, which is
		// why visibility is also set directly below.
		for (i in TAB_TYPES) {
			val tab = mTabs!!.tabs.newTab().setText(SpacesApp.s(TYPE_TO_NAME[i]!!))
			mTabs!!.tabs.addTab(tab)
			if (mCurrentTab == i) {
				tab.select()
			}
		}

		mBlogContainer = view.findViewById<LinearLayout>(R.id.blog_container)
		// Blog form shows only on the blog tab with no diary error; the mail form shows only on
		// the mail tab.
		mBlogContainer!!.visibility = if (mCurrentTab == TYPE.BLOG && diaryShareError.isEmpty()) View.VISIBLE else View.GONE
		mMailContainer = view.findViewById<LinearLayout>(R.id.mail_container)
		mMailContainer!!.visibility = if (mCurrentTab == TYPE.MAIL) View.VISIBLE else View.GONE

		mTabs!!.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabUnselected(tab: TabLayout.Tab) {}
			override fun onTabReselected(tab: TabLayout.Tab) {}
			// Keeps the same four visibility rules that createView applies at the end; the
			// listener relies on mSendButton and diaryErrorView, which are assigned later in
			// createView.
			override fun onTabSelected(tab: TabLayout.Tab) {
				mCurrentTab = TAB_TYPES[tab.position]
				mBlogContainer!!.visibility = if (mCurrentTab == TYPE.BLOG && diaryShareError.isEmpty()) View.VISIBLE else View.GONE
				mMailContainer!!.visibility = if (mCurrentTab == TYPE.MAIL) View.VISIBLE else View.GONE
				mSendButton!!.visibility = if (mCurrentTab == TYPE.BLOG && !diaryShareError.isEmpty()) View.GONE else View.VISIBLE
				diaryErrorView!!.visibility = if (mCurrentTab == TYPE.BLOG && !diaryShareError.isEmpty()) View.VISIBLE else View.GONE
				sendButtonAppearance(mCurrentTab)
			}
		})

		mBlogMessageView = mBlogContainer!!.findViewById(R.id.blog_message)
		mAccessView = mBlogContainer!!.findViewById<AccessView>(R.id.access)
		// Each AccessView gets its own postfix and a weak reference to the child fragment manager
		// before fill() is called.
		mAccessView!!.postfix = "_0_9"
		mAccessView!!.fragmentManager = WeakReference(childFragmentManager)
		// Record access offers six choices, including password and access list; comment access
		// below offers only the first four.
		mAccessView!!.fill(accessTypes = listOf(Access.TYPE.NA, Access.TYPE.OWNER_ONLY, Access.TYPE.FRIENDS_ONLY, Access.TYPE.FRIENDS_OF_FRIENDS, Access.TYPE.BY_PASSWORD, Access.TYPE.BY_ACCESS_LIST))

		mCommentAccessView = mBlogContainer!!.findViewById<AccessView>(R.id.comment_access)
		mCommentAccessView!!.postfix = "_0_12"
		mCommentAccessView!!.fragmentManager = WeakReference(childFragmentManager)
		mCommentAccessView!!.fill(SpacesApp.s(R.string.who_can_comment), listOf(Access.TYPE.NA, Access.TYPE.OWNER_ONLY, Access.TYPE.FRIENDS_ONLY, Access.TYPE.FRIENDS_OF_FRIENDS))

		adultOnly = mBlogContainer!!.findViewById<AppCompatCheckBox>(R.id.adult_only)
		var adultLabel: Spannable
		val adultString = SpacesApp.s(R.string.adult_only)
		val adultCount = SpacesApp.s(R.string.adult_only_number)
		adultLabel = SpannableString("$adultString $adultCount")
		// Colours only the count part of the label. E.g. adultString of length 10 and adultCount
		// of length 3 give "…… xyz" of length 14, and the span covers 11 to 14.
		adultLabel.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.red_delete)), adultString.length + 1, adultString.length + adultCount.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		adultOnly.text = adultLabel
		adultOnly.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
		adultOnly.gravity = Gravity.CENTER_VERTICAL
		adultOnly.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
		adultOnly.setTextColor(ContextCompat.getColorStateList(SpacesApp.getInstance(), R.color.reason_radio))
		adultOnly.setButtonDrawable(R.drawable.checkbox_standard)
		mAdultOnlyView = adultOnly


		mSelectUsersContainer = mMailContainer!!.findViewById(R.id.select_users_container)
		mSelectUsersButton = mMailContainer!!.findViewById(R.id.select_users)
		mSelectUsersButton!!.setTextColor(R.color.button_view_gray)
		mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_down)
		// When the picker is open, pops it off the child back stack and restores the down arrow.
		// Otherwise it opens NewMessageFragment in mail_user_list_container, preselected with the
		// current receiver, or with an empty list when there is none.
		mSelectUsersButton!!.setOnClickListener(View.OnClickListener {
			if (mailSelectorFragment != null) {
				mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_down)
				childFragmentManager.popBackStack()
				mailSelectorFragment = null
			} else {
				mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_up)
				mailSelectorFragment = NewMessageFragment.start(
					childFragmentManager,
					R.id.mail_user_list_container,
					if (TextUtils.isEmpty(receiver)) ArrayList() else arrayListOf(
						receiver
					),
					false,
					object : NewMessageFragment.OnContactSelected {
						// A single picked contact is routed through onUserListChange as a
						// one-element set; a null name gives an empty set and an empty receiver.
						override fun onContactSelected(contact: ContactModel) {
							onUserListChange(setOfNotNull(contact.name))
						}

						// Every list change also closes the picker and clears
						// mailSelectorFragment, so the next button click opens it again.
						override fun onUserListChange(usernames: Set<String>) {
							receiver = usernames.joinToString(";")
							mSelectUsersButton!!.text = receiver
							mSelectUsersButton!!.setRightIcon(R.drawable.ic_arrow_down)
							childFragmentManager.popBackStack()
							mailSelectorFragment = null
						}
					}
				)
			}
		})

		mUsersListContainer = mMailContainer!!.findViewById(R.id.user_list_container)
		mMailMessageView = mMailContainer!!.findViewById(R.id.mail_message)

		val send = view.findViewById<ButtonView>(R.id.send)
		send.setTextColor(R.color.button_view)
		// Both branches dismiss the dialog only from the controller's completion callback.
		send.setOnClickListener(View.OnClickListener {
			when (mCurrentTab) {
				TYPE.BLOG -> {
					// Params start from message text, object and adult flag; both access views
					// then add their own fields to the same params before DiaryController.share
					// sends them.
					val params = DiaryController.shareParams(
						mBlogMessageView!!.text.toString(),
						mObjectType,
						mObjectId,
						mAdultOnlyView!!.isChecked()
					)
					mAccessView!!.fillParams(params)
					mCommentAccessView!!.fillParams(params)
					DiaryController.share(params) {
						dismiss()
					}
				}
				TYPE.MAIL -> {
					MessagesController.shareMessage(
						receiver,
						mMailMessageView!!.text.toString(),
						null,
						mObjectType,
						mObjectId
					) {
						dismiss()
					}
				}
			}
		})
		mSendButton = send

		sendButtonAppearance(mCurrentTab)

		// The error box gets a model only when an error exists; its visibility and the send
		// button's mirror the tab listener's rules.
		var errorView = view.findViewById<MessageBoxView>(R.id.diary_error)
		if (!TextUtils.isEmpty(diaryShareError)) {
			errorView.setModel(MessageBoxModel.customText(diaryShareError, MessageBoxModel.SEVERITY.ERROR))
		}
		diaryErrorView = errorView
		send.visibility = if (mCurrentTab == TYPE.BLOG && !diaryShareError.isEmpty()) View.GONE else View.VISIBLE
		errorView.visibility = if (mCurrentTab == TYPE.BLOG && !diaryShareError.isEmpty()) View.VISIBLE else View.GONE

		return view
	}

	/**
	 * Reads the arguments written by showFragment. The default tab is blog, or mail when a diary
	 * error is present; an explicit "tab_id" overrides both.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
		if (arguments == null) {
			dismiss()
		}

		mObjectType = requireArguments().getInt("type", -1)
		mObjectId = requireArguments().getInt("id", -1)
		mShareModel = requireArguments().getParcelable<BaseModel>("model")
		diaryShareError = requireArguments().getString("diary_share_error", "")
		mCurrentTab = requireArguments().getInt("tab_id", if (TextUtils.isEmpty(diaryShareError)) TYPE.BLOG else TYPE.MAIL)

		// A missing id, type or model, or a tab outside TAB_TYPES, calls dismiss().
		if (mObjectType == -1 || mObjectId == -1 || mShareModel == null || !TAB_TYPES.contains(
				mCurrentTab
			)) {
			dismiss()
		}

		// The view built here is reused by onCreateView.
		val inflater = LayoutInflater.from(activity)
		customView = createView(inflater)

		return AlertDialog.Builder(
			requireActivity(),
			R.style.Theme_Spaces_Dialog
		).setView(customView).create()
	}

	/**
	 * Returns the same view already set on the AlertDialog in onCreateDialog.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return customView
	}

	/**
	 * Tab identifiers; also the values accepted in the "tab_id" argument.
	 */
	object TYPE {
		const val BLOG = 1
		const val MAIL = 2
	}

	companion object {
		/**
		 * Maps each tab type to its label string resource.
		 */
		val TYPE_TO_NAME: Map<Int, Int> = hashMapOf(
			TYPE.BLOG to R.string.blog,
			TYPE.MAIL to R.string.mail
		)
		/**
		 * Order defines tab positions in createView.
		 */
		val TAB_TYPES: List<Int> = listOf(TYPE.BLOG, TYPE.MAIL)

		/**
		 * Shows a progress dialog, then posts Oid/Ot to getObjectShare. Success opens the dialog.
		 * Failure hides progress and still opens the dialog when is_diary_share_error is above
		 * zero, otherwise it toasts the code string. A null failure response shows nothing.
		 */
		@JvmStatic
		fun setupAndShow(type: Int, id: Int, tabId: Int? = null) {
			val params = ApiParams()
			params.put("Oid", id)
			params.put("Ot", type)

			SpacesApp.getInstance().lastActivity?.showProgressDialog()
			ApiQuery.post(ApiQuery.getAction("api/diary"), "getObjectShare", params)
				.onSuccess { _: Int, response: JSONObject ->
					showFragment(type, id, tabId, response)
				}
				.onFailure { _: Int, response: JSONObject? ->
					SpacesApp.getInstance().lastActivity?.hideProgressDialog()
					response?.let {
						if (it.optInt("is_diary_share_error", 0) > 0) {
							showFragment(type, id, tabId, response)
						} else
							SpacesApp.getInstance().apply {
								showToast(
									ApiQuery.getCodeString(response),
									Toast.LENGTH_SHORT
								)
							}
					}
				}
				.execute()
		}

		@JvmStatic
		fun startSystemShare(type: Int, id: Int, text: String?) {
			SpacesApp.getInstance().currentActivity?.apply {
				val share = Intent()
				share.action = Intent.ACTION_SEND
				share.putExtra(Intent.EXTRA_TEXT, text)
				share.type = "text/html"
				val chooser = Intent.createChooser(share, null)
				if (AppAccountManager.getInstance().isAuth()) {
					val spacIntent = spacShareIntent(this, type, id)
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(spacIntent))
				}
				val copyShareIntent = copyShareIntent(this, text)
				chooser.putExtra(
					Intent.EXTRA_CHOOSER_TARGETS,
					arrayOf<Parcelable>(copyShareIntent)
				)
				CommonController.onAction(CommonController.USER_ACTION.CLICK_SHARE_OBJECT)
				startActivity(chooser)
			}
		}

		/**
		 * Hides progress and chooses the model class by object type, filling it from "widget".
		 * Other types leave the model null, and no dialog is shown then or when there is no
		 * current activity.
		 */
		private fun showFragment(type: Int, id: Int, tabId: Int?, response: JSONObject) {
			SpacesApp.getInstance().lastActivity?.hideProgressDialog()
			var model:BaseModel? = null
			// Object types grouped by the widget model that displays them
			when (type) {
				ObjectConst.TYPE.FILE, ObjectConst.TYPE.MUSIC, ObjectConst.TYPE.PICTURE, ObjectConst.TYPE.VIDEO -> {
					model = FileInlineModel().setAttributes(response.getJSONObject("widget"))
				}
				ObjectConst.TYPE.DIARY_TOPIC, ObjectConst.TYPE.DIARY_COMM_TOPIC -> {
					model = DiaryShareModel().setAttributes(response.getJSONObject("widget"))
				}
				ObjectConst.TYPE.FORUM_TOPIC -> {
					model = ForumShareModel().setAttributes(response.getJSONObject("widget"))
				}
				else -> {
					model = null
				}
			}
			if (model != null && SpacesApp.getInstance().currentActivity != null) {
				var bundle = Bundle()
				bundle.putInt("id", id)
				bundle.putInt("type", type)
				if (tabId != null) {
					bundle.putInt("tab_id", tabId)
				}
				bundle.putParcelable("model", model)

				// The "error" text is copied only when the flag is set, which switches the dialog
				// into its diary-error state.
				if (response.optInt("is_diary_share_error", 0) > 0) {
					bundle.putString("diary_share_error", response.getString("error"))
				}

				ShareFragment().apply {
					arguments = bundle
				}.show(SpacesApp.getInstance().currentActivity!!.supportFragmentManager, ShareFragment::class.java.name)
			}

		}

		/**
		 * Targets the same activity class as the given context, with REORDER_TO_FRONT so an
		 * existing instance is brought forward; the extras identify the object to share.
		 */
		private fun spacShareIntent(context: Context, type: Int, id: Int): Intent {
			val spacIntent = Intent(context, context.javaClass)
			spacIntent.putExtra("is_share_intent", true)
			spacIntent.putExtra("object_id", id)
			spacIntent.putExtra("object_type", type)
			spacIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			return spacIntent
		}

		/**
		 * Chooser target that starts CopyLinkActivity with the text and both flags in its extras
		 * bundle, and a score of 1f. The icon is decoded from the link_copy.png asset, with the
		 * stream closed by use.
		 */
		fun copyShareIntent(context: Context, text: String?): ChooserTarget {
			val bundle = Bundle()
			bundle.putString(Intent.EXTRA_TEXT, text)
			bundle.putBoolean("is_share_intent", true)
			bundle.putBoolean("copy_to_clipboard", true)
			return ChooserTarget(
				SpacesApp.s(R.string.cop_link),
				Icon.createWithBitmap(SpacesApp.getInstance().assets.open("link_copy.png").use { BitmapFactory.decodeStream(it) }),
				1f,
				ComponentName(context, CopyLinkActivity::class.java),
				bundle
			)
		}

		/**
		 * Intent-based copy option: reopens the context's own activity class with the text and
		 * copy flags, wrapped in a LabeledIntent that uses the app package's label and icon
		 * resources.
		 */
		fun oldCopyShareIntent(context: Context, text: String?): Intent {
			val copyIntent = Intent(context, context.javaClass)
			copyIntent.putExtra(Intent.EXTRA_TEXT, text)
			copyIntent.putExtra("is_share_intent", true)
			copyIntent.putExtra("copy_to_clipboard", true)
			copyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			return LabeledIntent(
				copyIntent,
				SpacesApp.getInstance().getPackageName(),
				R.string.cop_link,
				R.drawable.ic_content_copy
			)
		}
	}

}
