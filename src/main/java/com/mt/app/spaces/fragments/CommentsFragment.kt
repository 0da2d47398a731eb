/*
 * Shows a paged list of comments for one object and keeps it in step with app-wide Observation
 * events. onCreate reads the arguments, finishes the activity when the id is missing or the object
 * type is not a commentable one, and builds a CommentsController over the inner CommentsAdapter.
 * onAction filters each event by object type, id and root id, then inserts, removes or refreshes
 * rows; partial refreshes travel as Bundle payloads that onBindViewHolder decodes. The adapter
 * owns the extra header and footer lines, and moves one shared reply-form container between a list
 * footer, a comment view and the activity's content root while the keyboard is up.
 * CommentTextareaFragment sends and edits comments, either through a fragment set just before
 * sending or through its own controller reference.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.CommentsController
import com.mt.app.spaces.controllers.JournalController
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.MessageBoxView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.comments.CommentView

import java.lang.ref.WeakReference

/**
 * Registers for comment, keyboard and music events in onCreate and unregisters in onDestroy, so
 * events only reach it while it is alive.
 */
class CommentsFragment : RecyclerFragment(), Observation.OnActionListener {

    /**
     * Ids of announced comments that were not put on the visible page. The list size is the count
     * shown on the new-comments button, and a click on that button clears it.
     */
    private val newCommentsIds = ArrayList<Int>()
    /**
     * Activity content view, held weakly; the form container is laid over it while the keyboard is
     * shown.
     */
    private var mRootView: WeakReference<ViewGroup>? = null
    /**
     * Set through setRootController. When it is present, this list shows sub-comments and every
     * comment view is bound to the root controller.
     */
    private var mRootControllerRef: WeakReference<CommentsController?>? = null
    /**
     * TYPE.SUB suppresses both the header and the bottom form; TYPE.FILE picks the file header
     * with the follow button.
     */
    private var mHeaderType = 0
    private var mObjectId = 0
    private var mRootId = 0
    private var mObjectType = 0
    /**
     * With TYPE.LENTA the controller gets only the object type and id; any other value also passes
     * the url and the root id.
     */
    private var mType = 0
    private var mFormContainer: FrameLayout? = null
    internal var mAdapter: CommentsAdapter? = null
    /**
     * Created in onCreate. Members that dereference it with !! need onCreate to have run past its
     * early returns.
     */
    var controller: CommentsController? = null; internal set
    var formFragment: CommentTextareaFragment? = null; private set
    /**
     * Form background saved on KEYBOARD_SHOW; KEYBOARD_HIDE puts it back and clears it.
     */
    private var oldTextareaBackground: Drawable? = null
    /**
     * Invoked once, on the first data load, and only when the "gone" argument is set.
     */
    var onShow: (() -> Unit)? = null
    /**
     * While this is true, onItemAdd and newDataLoaded leave the form's background and padding as
     * they are.
     */
    private var keyboardShowed = false
    /**
     * When true, no ACTION_PLAY_MUSIC listener is registered, so track clicks are left to another
     * handler.
     */
    private var externalPlaylistProcessing = false

    /**
     * Values for the "list_type" and "header_type" arguments.
     */
    object TYPE {
        const val LENTA = 1
        const val FILE = 2
        const val SUB = 3
    }

    /**
     * Becomes the adapter's fromBottom flag. For example, a SUB list with an authenticated user
     * whose sortOrder is 0 gives false; any LENTA list gives true. It reads user with !!, so a
     * user must be set whenever the account reports auth.
     */
    val sort: Boolean get() {
        if (mType == TYPE.LENTA) {
            return true
        }

        if (AppAccountManager.getInstance().isAuth()) {
            // This assumes user is set whenever the account is authenticated.
            val user = SpacesApp.getInstance().user!!
            if (user.sortOrder == 1) {
                return true
            }
        }

        return false
    }

    val rootController: CommentsController?
        get() = mRootControllerRef?.get()

    /**
     * Hands out the adapter built in onCreate; a call before onCreate throws on the !!.
     */
    override fun createAdapter(): CommentsAdapter {
        return mAdapter!!
    }

    /**
     * Locks the fragment and then the adapter, whose method of the same name is synchronized as
     * well.
     */
    @Synchronized
    fun getFormContainerForAdd(viewWhereAdded: CommentView?): FrameLayout? {
        return controller!!.adapter.getFormContainerForAdd(viewWhereAdded)
    }

    private fun showForm() {
        controller!!.adapter.showForm()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance, and so the controller and adapter, across configuration changes.
        retainInstance = true
        // A missing or zero id finishes the activity before anything is registered, so onAction
        // never runs for it.
        mObjectId = if (arguments != null) requireArguments().getInt("id", 0) else 0

        if (mObjectId == 0) {
            requireActivity().finish()
            return
        }
        mRootView = WeakReference(requireActivity().findViewById<ViewGroup>(android.R.id.content))
        mObjectType = if (arguments != null) requireArguments().getInt("type", 0) else 0
        mRootId = if (arguments != null) requireArguments().getInt("root_id", 0) else 0
        mType = if (arguments != null) requireArguments().getInt("list_type", TYPE.LENTA) else TYPE.LENTA
        val url = if (arguments != null) requireArguments().getString("url", "") else ""
        mHeaderType = if (arguments != null) requireArguments().getInt("header_type", TYPE.LENTA) else TYPE.LENTA
        externalPlaylistProcessing = if (arguments != null) requireArguments().getBoolean("external_playlist_processing", false) else false

        // Only these comment and object types are allowed; any other type finishes the activity
        // before any listener is added.
        if (!listOf(ObjectConst.TYPE.FILE_COMMENT, ObjectConst.TYPE.MUSIC_COMMENT, ObjectConst.TYPE.PIC_COMMENT, ObjectConst.TYPE.VIDEO_COMMENT, ObjectConst.TYPE.FORUM_COMMENT, ObjectConst.TYPE.DIARY_COMMENT_REAL, ObjectConst.TYPE.FILE, ObjectConst.TYPE.MUSIC, ObjectConst.TYPE.PICTURE, ObjectConst.TYPE.VIDEO, ObjectConst.TYPE.FORUM_TOPIC, ObjectConst.TYPE.DIARY_TOPIC, ObjectConst.TYPE.DIARY_COMM_TOPIC).contains(mObjectType)) {
            requireActivity().finish()
            return
        }

        // Every listener added here is removed together in onDestroy through removeListener(this).
        Observation.getInstance().addListener(this, Observation.COMMENT_COUNT_CHANGE)
        Observation.getInstance().addListener(this, Observation.SUB_COMMENT_COUNT_CHANGE)
        Observation.getInstance().addListener(this, Observation.KEYBOARD_HIDE)
        Observation.getInstance().addListener(this, Observation.KEYBOARD_SHOW)
        Observation.getInstance().addListener(this, Observation.ADD_COMMENT)
        Observation.getInstance().addListener(this, Observation.DELETE_COMMENT)

        if (!externalPlaylistProcessing) {
            Observation.getInstance().addListener(this, Observation.ACTION_PLAY_MUSIC)
        }

        mAdapter = CommentsAdapter(requireActivity())
        // Only takes effect if setRootController was called before onCreate; sub-comment lists get
        // a 40 left margin on the special buttons.
        if (mRootControllerRef?.get() != null) {
            mAdapter?.addLeftMarginToSpecialButtons(40)
        }

        controller = if (mType == TYPE.LENTA) {
            CommentsController(
                mAdapter!!,
                CommentsController.InitParam(mObjectType, mObjectId),
            )
        } else {
            CommentsController(
                mAdapter!!,
                CommentsController.InitParam(mObjectType, mObjectId, url, mRootId, null),
            )
        }

        // A single comment passed in the arguments is shown at once, and the adapter is marked as
        // having no more data.
        val comment = if (arguments != null) requireArguments().getParcelable<CommentModel?>("comment") else null
        if (comment != null) {
            mAdapter?.add(comment)
            mAdapter?.setNoMoreData(true)
        }

        // When setFormContainer ran before onCreate, the form is wired here; when it runs later,
        // setFormContainer wires it itself.
        controller?.loadData()
        formFragment?.setController(controller)

        formFragment?.commentsFragment = WeakReference(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment stays hidden until newDataLoaded makes it visible on the first load.
        if (arguments?.getBoolean("gone", false) == true) {
            view.visibility = View.GONE
        }
    }

    /**
     * formFragment must not be null because of the !!. Focus is suppressed, and the form is tied
     * to this fragment only if the controller already exists.
     */
    fun setFormContainer(formContainer: FrameLayout?, formFragment: CommentTextareaFragment?) {
        mFormContainer = formContainer
        this.formFragment = formFragment
        this.formFragment!!.setDontFocus(true)
        controller?.let {
            this.formFragment!!.setController(controller)
            this.formFragment!!.commentsFragment = WeakReference(this)
        }
    }

    /**
     * The margin check in onCreate only sees this reference if it is set before onCreate; view
     * holders read it every time one is created.
     */
    fun setRootController(rootController: CommentsController?) {
        mRootControllerRef = WeakReference(rootController)
    }

    fun getPlaylistFromMessageList(): PlaylistModel? {
        return controller!!.getPlaylistFromMessageList()
    }

    /**
     * Controller views are torn down before the controller itself, then all Observation listeners
     * are dropped.
     */
    override fun onDestroy() {
        super.onDestroy()

        controller?.destroyViews()
        controller?.destroy()
        Observation.getInstance().removeListener(this)
    }

    override fun loadData() {
        controller?.loadData()
    }

    /**
     * currentPage is set first so that loadData fetches the requested page.
     */
    fun loadDataPage(page: Int) {
        controller?.let {
            it.currentPage = page
            it.loadData()
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        // Events that arrive while the fragment is not resumed are dropped, not queued.
        if (!isResumed) {
            return
        }
        when (id) {
            // Audio track clicked
            Observation.ACTION_PLAY_MUSIC -> if (activity != null && (activity == SpacesApp.getInstance().currentActivity || SpacesApp.getInstance().currentActivity == null && activity == SpacesApp.getInstance().lastActivity)) {
                val track = args[0] as MusicTrackModel
                // The player's playlist is rebuilt from the loaded comments before the track is
                // toggled.
                AudioCenter.getInstance().setPlayerPlaylist(controller!!.getPlaylistFromMessageList())
                AudioCenter.getInstance().toggle(track)
            }
            // Comment counter and link updated
            Observation.COMMENT_COUNT_CHANGE -> {
                val objectType = args[0] as Int
                val objectId = args[1] as Int
                val cnt = args[2] as Int
                val url = args[3] as String?

                if (mObjectId == objectId && mObjectType == objectType) {
                    mAdapter?.setCommentCnt(cnt)

                    url?.let {
                        mAdapter?.setCommentUrl(url)
                    }
                }
            }
            // Comment added
            Observation.ADD_COMMENT -> {
                // Argument order: comment id, object type, object id, root id, author user id.
                val commentId = args[0] as Int
                val objectType = args[1] as Int
                val objectId = args[2] as Int
                val rootId = args[3] as Int
                val userId = args[4] as Int

                if (objectId == mObjectId && objectType == mObjectType) {
                    // The comment belongs to this list's level. It is fetched only when it would
                    // land on the visible page: page 1 for sortOrder 1, the last page for
                    // sortOrder 0. For example, with sortOrder 0, currentPage 3 and lastPage 3 it
                    // is loaded; with currentPage 2 the warning line is shown.
                    if (rootId == mRootId) {
                        val appModel = SpacesApp.getInstance()
                        val sessionUserModel = appModel.user!!
                        var loadComment = sessionUserModel.sortOrder == 1 && controller!!.currentPage == 1
                        if (!loadComment) {
                            loadComment = SpacesApp.getInstance().user!!.sortOrder == 0 && controller!!.currentPage == (mAdapter?.lastPage ?: 1)
                        }

                        if (loadComment) {
                            // A callback is given only for sortOrder other than 1 while more data
                            // remains. It checks the page again when the result arrives, because
                            // the user may have paged away; if so, someone else's comment becomes
                            // a warning. Otherwise null is passed.
                            controller!!.loadCommentsById(
                                listOf(commentId),
                                if (SpacesApp.getInstance().user!!.sortOrder != 1 && !controller!!.adapter.isNoMoreData) {
                                    { comments: List<CommentModel> ->
                                        if (SpacesApp.getInstance().user!!.sortOrder == 0 && controller!!.currentPage == (mAdapter?.lastPage ?: 1)) {
                                            for (commentModel in comments) {
                                                controller?.addItem(commentModel)
                                            }
                                        } else if (userId != SpacesApp.getInstance().user!!.userId) {
                                            newCommentsIds.add(commentId)
                                            mAdapter?.newCommentWarnShow()
                                        }
                                    }
                                } else {
                                    null
                                },
                            )
                        } else if (userId != SpacesApp.getInstance().user!!.userId) {
                            newCommentsIds.add(commentId)
                            mAdapter?.newCommentWarnShow()
                        }
                    } else if (mRootId == 0) {
                        val rootComment = mAdapter!!.getItemById(rootId)
                        if (rootComment != null) {
                            val sBundle = Bundle()
                            sBundle.putInt("comment_id", commentId)
                            sBundle.putInt("root_id", rootId)
                            runUI {
                                mAdapter!!.run {
                                    notifyItemChanged(getAdapterPosition(indexOf(rootComment)), sBundle)
                                }
                            }
                        }
                    }
                }
            }
            // Comment removed
            Observation.DELETE_COMMENT -> {
                // Argument order: comment id, object type, object id, root id.
                val commentId = args[0] as Int
                val objectType = args[1] as Int
                val objectId = args[2] as Int
                val rootId = args[3] as Int

                if (objectId == mObjectId && objectType == mObjectType) {
                    if (rootId == mRootId) {
                        val comment = mAdapter!!.getItemById(commentId)
                        if (comment != null && !comment.isRemoved) {
                            // Nothing is removed while the controller is suspended, and removal
                            // runs on the UI thread.
                            if (!controller!!.isSuspended) {
                                runUI {
                                    controller!!.removeItem(comment)
                                }
                            }
                        }
                    } else if (mRootId == 0) {
                        val rootComment = mAdapter!!.getItemById(rootId)
                        if (rootComment != null && !rootComment.isRemoved) {
                            rootComment.subComments?.let { subComments ->
                                controller!!.getSubCommentButtonTexts(rootId) { expand, collapse ->
                                    if ((expand == subComments.expandText || expand == subComments.collapseText) && rootComment.subCommentsCnt > 0) {
                                        // This bundle has no comment_id, so onBindViewHolder only
                                        // swaps the button texts.
                                        val sBundle = Bundle()
                                        subComments.expandText = String.format(expand, rootComment.subCommentsCnt)
                                        sBundle.putString("expand_text", subComments.expandText)
                                        subComments.collapseText = collapse
                                        sBundle.putString("collapse_text", subComments.collapseText)
                                        runUI {
                                            mAdapter!!.run {
                                                notifyItemChanged(getAdapterPosition(indexOf(rootComment)), sBundle)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Sub-comments button texts updated
            Observation.SUB_COMMENT_COUNT_CHANGE -> {
                val commentId = args[0] as Int
                val objectType = args[1] as Int
                val objectId = args[2] as Int
                val expand = args[3] as String
                val collapse = args[4] as String

                // Only a top-level list (mRootId 0) holds roots with sub-comment buttons.
                if (mObjectId == objectId && mObjectType == objectType && mRootId == 0) {
                    val comment = mAdapter?.getItemById(commentId)
                    if (comment != null) {
                        comment.subComments?.let {
                            val sBundle = Bundle()
                            it.expandText = expand
                            sBundle.putString("expand_text", expand)
                            it.collapseText = collapse
                            sBundle.putString("collapse_text", collapse)
                            runUI {
                                mAdapter?.run {
                                    notifyItemChanged(getAdapterPosition(indexOf(comment)), sBundle)
                                }
                            }
                        }
                    }
                }
            }
            // Keyboard shown for the textarea
            Observation.KEYBOARD_SHOW -> if (activity != null && (activity == SpacesApp.getInstance().currentActivity || SpacesApp.getInstance().currentActivity == null && activity == SpacesApp.getInstance().lastActivity)) {
                // Only the form owned by this fragment reacts; other textareas post the same
                // event.
                if (args[0] as TextareaFragment == formFragment) {
                    runUI {
                        // Taking the container with a null view records its current parent when it
                        // is not in the footer, so showForm can put it back later.
                        formFragment?.commentsFragment?.get()?.getFormContainerForAdd(null)?.let { container ->
                            formFragment!!.view?.let {
                                if (mRootView != null && mRootView!!.get() != null) {
                                    oldTextareaBackground = it.background
                                    it.background = SpacesApp.d(R.drawable.comment_form_in_bottom)
                                    it.setPadding(0, Toolkit.dpToPx(2), 0, 0)

                                    val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                    lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                                    // The container floats at the bottom centre of the activity
                                    // content while the keyboard is up.
                                    mRootView?.get()?.addView(container, lp)

                                    formFragment!!.setFieldFocused(true)
                                }
                            }
                        }

                        // Set even when the container could not be moved.
                        keyboardShowed = true
                    }
                }
            }
            // Keyboard hidden for the textarea
            Observation.KEYBOARD_HIDE -> if (activity != null && (activity == SpacesApp.getInstance().currentActivity ||
                        SpacesApp.getInstance().currentActivity == null && activity == SpacesApp.getInstance().lastActivity)) {
                if (args[0] as TextareaFragment == formFragment) {
                    runUI {
                        // The saved background is restored only once, then cleared.
                        formFragment!!.view?.let { view ->
                            oldTextareaBackground?.let {
                                view.background = it
                                oldTextareaBackground = null
                            }
                        }

                        // Returns the container to its remembered parent or to the list footer.
                        formFragment?.commentsFragment?.get()?.showForm()
                        formFragment?.setFieldFocused(false)
                        keyboardShowed = false
                    }
                }
            }
        }
    }

    /**
     * Adapter for the comment rows plus extra lines: the comments header, the form footer, the
     * new-comments button and the "comment added" message. The boolean flags record which of these
     * lines are attached so each is added and removed at most once.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class CommentsAdapter : BaseRecyclerAdapter<RecyclerView.ViewHolder, CommentModel> {
        private val mContext: Context
        private var mCommentAddLine: ListLineView? = null
        private var mCommentsHeader: ListLineView? = null
        private var mFormLine: ListLineView? = null
        private var mNewCommentLine: ListLineView? = null
        private var mNewCommentView: Button? = null
        private var mAllCommentsButton: LinearLayout? = null
        private var mCommentAddView: MessageBoxView? = null
        private var mCommentsCounter: TextView? = null
        private var mFollowView: ButtonView? = null
        /**
         * True while mNewCommentLine is attached; paginationPlace uses it to offset footers.
         */
        private var newCommentLineShowed = false
        /**
         * True only while the form container sits inside the mFormLine footer.
         */
        private var formShowed = false
        private var firstLoaded = false
        /**
         * True while the "comment added" message line is attached, as a header or a footer by sort
         * order.
         */
        private var commentAddLineShowed = false
        /**
         * Parent the container had when it was taken while not in the footer; showForm returns it
         * there in place of the footer.
         */
        private var oldFormParent: WeakReference<ViewGroup>? = null
        /**
         * Comment view currently hosting the form, whose form is reset before another view takes
         * it.
         */
        private var viewWhereAddedRef: WeakReference<CommentView?>? = null

        /**
         * The fragment's sort value is read once, at construction; later changes to the user's
         * order do not flip the adapter.
         */
        constructor(context: Context) : this(context, this@CommentsFragment.sort)

        /**
         * Builds the header unless the list is SUB, tries to attach the form, and prepares the
         * message-box line that onSentMessage attaches later.
         */
        constructor(context: Context, fromBottom: Boolean) : super(CommentModel::class.java, fromBottom) {
            mContext = context

            if (mHeaderType != TYPE.SUB) {
                mCommentsHeader = ListLineView(SpacesApp.context(activity))

                val rltLineView: RelativeLayout = if (mHeaderType == TYPE.FILE) {
                    (LayoutInflater.from(mContext).inflate(R.layout.file_comments_header, mCommentsHeader, false) as RelativeLayout).apply {
                        mCommentsCounter = findViewById(R.id.comments_counter)
                        mCommentsCounter?.apply {
                            setTextColor(SpacesApp.c(R.color.subscr_blue))
                            text = "0"
                            background = SpacDrawableUtils.getCorneredRectStroke(R.color.subscr_blue, 2, 1)
                        }

                        mFollowView = (this.findViewById<ButtonView>(R.id.follow)).apply {
                            allCaps(true)
                            makeBold()
                            makeThin()

                            changeFollow(false)

                            // Requests the opposite of the current subscription. A comment type
                            // with no mapped object type does nothing, and the state changes only
                            // once the subscribe callback fires.
                            this.setOnClickListener {
                                if (controller == null) {
                                    return@setOnClickListener
                                }

                                val follow = !controller!!.isSubscribed
                                val objectType = ObjectConst.COMMENT_TYPE_TO_OBJECT_TYPE[mObjectType]
                                if (objectType != null) {
                                    JournalController.subscribe(objectType, mObjectId, follow) {
                                        controller!!.isSubscribed = follow
                                        changeFollow(follow)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    (LayoutInflater.from(mContext).inflate(R.layout.comments_header, mCommentsHeader, false) as RelativeLayout).apply {
                        mCommentsCounter = findViewById(R.id.comments_counter)
                        mCommentsCounter?.text = "0"

                        (findViewById<LinearLayout>(R.id.all_comments)).apply {
                            mAllCommentsButton = this

                            mAllCommentsButton?.setOnClickListener {

                            }
                        }
                    }
                }

                mCommentsHeader?.addView(rltLineView)
                // The header is always inserted at position 0.
                addHeader(mCommentsHeader!!, 0)
            }

            // mFormContainer is normally still null when the adapter is built, and showForm then
            // returns at once; the form is attached later from the keyboard-hide path or
            // onSentMessage.
            showForm()

            // Message box with an 8 dp top margin, shown only after a send that needs a page
            // change.
            mCommentAddView = MessageBoxView(SpacesApp.context(activity)).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(0, Toolkit.dpToPx(8), 0, Toolkit.dpToPx(0))
                }
            }

            mCommentAddLine = ListLineView(SpacesApp.context(activity)).apply {
                addView(mCommentAddView)
            }
        }

        private fun changeFollow(value: Boolean) {
            // Posted to the UI thread because it is also called from the subscribe callback.
            runUI {
                mFollowView?.apply {
                    if (value) {
                        setTextColor(R.color.green_to_black)
                        text = SpacesApp.s(R.string.followed)
                        background = SpacDrawableUtils.getCorneredRectStroke(R.color.green_to_black, 3, 1)
                    } else {
                        setTextColor(R.color.button_view)
                        text = SpacesApp.s(R.string.follow)
                        background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view, 3, 1)
                    }
                }
            }
        }

        override fun loadMoreClicked() {
            super.loadMoreClicked()

            // Paginated lists request the next page number; other lists just load more.
            if (paginated) {
                controller?.let {
                    loadDataPage(it.currentPage + 1)
                }
            } else {
                loadData()
            }
        }

        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            loadDataPage(page)

            // Removes the "comment added" line from the side where onSentMessage put it: the
            // header for sortOrder 1, the footer for sortOrder 0.
            if (commentAddLineShowed) {
                val user = SpacesApp.getInstance().user!!
                if (user.sortOrder == 1) {
                    removeHeader(mCommentAddLine!!)
                } else if (SpacesApp.getInstance().user!!.sortOrder == 0) {
                    removeFooter(mCommentAddLine!!)
                }
                commentAddLineShowed = false
            }
        }

        fun newCommentWarnShow() {
            // The button and its line are built lazily and reused. The text is refreshed on every
            // call from the count and three string resources, but the line is attached only once:
            // as a header for sortOrder 1, at footer position 0 otherwise.
            runUI {
                if (mNewCommentView == null) {
                    mNewCommentView = getNewCommentButton(mContext, newCommentsIds.size)
                }

                if (mNewCommentLine == null) {
                    mNewCommentLine = ListLineView(SpacesApp.context(activity)).apply {
                        background = ColorDrawable(SpacesApp.c(R.color.colorWhite))
                        addView(mNewCommentView)
                    }
                }

                mNewCommentView?.text = Toolkit.CoNaN(
                    newCommentsIds.size,
                    intArrayOf(
                        R.string.plus_new_comment, R.string.plus_new_comment_2, R.string.plus_new_comment_5,
                    ),
                )

                if (!newCommentLineShowed) {
                    newCommentLineShowed = true

                    val user = SpacesApp.getInstance().user!!
                    if (user.sortOrder == 1) {
                        addHeader(mNewCommentLine!!)
                    } else {
                        addFooter(mNewCommentLine!!, 0)
                    }
                }
            }
        }

        /**
         * Builds the new-comments button. A click with ids pending loads the page where new
         * comments appear (1 or lastPage), removes the line and clears the ids; with no ids
         * pending it does nothing.
         */
        private fun getNewCommentButton(context: Context, count: Int): Button {
            val cBtn = Button(context, null)
            cBtn.background = SpacesApp.d(R.drawable.btn_need_more_state)
            cBtn.setTextColor(SpacesApp.c(R.color.btn_load_more_text_color))
            cBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.btn_need_more_text_size).toFloat())
            cBtn.setTypeface(null, Typeface.BOLD)
            cBtn.isAllCaps = true
            cBtn.gravity = Gravity.CENTER
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Toolkit.dp(50f))
            params.setMargins(Toolkit.dpToPx(15), Toolkit.dpToPx(10), Toolkit.dpToPx(15), Toolkit.dpToPx(10))
            cBtn.layoutParams = params
            cBtn.setOnClickListener {
                if (newCommentsIds.isNotEmpty()) {
                    val user = SpacesApp.getInstance().user!!
                    if (user.sortOrder == 1) {
                        loadPageClicked(1)
                    } else {
                        loadPageClicked(lastPage)
                    }

                    if (newCommentLineShowed) {
                        if (SpacesApp.getInstance().user!!.sortOrder == 1) {
                            removeHeader(mNewCommentLine!!)
                        } else {
                            removeFooter(mNewCommentLine!!)
                        }
                        newCommentLineShowed = false
                    }

                    newCommentsIds.clear()
                }
            }
            return cBtn
        }

        fun setCwe(cwe: CharSequence?, style: Int) {
            formFragment?.setCwe(cwe, style)
        }

        /**
         * page is captured before any jump, so the link returns the user to the page they were
         * reading.
         */
        private fun commentAddText(): Spannable {
            val page = controller!!.currentPage
            val s1 = SpacesApp.s(R.string.comment_add_message)
            val s2 = SpacesApp.s(R.string.go_back)

            // The clickable span covers only s2. For example, an s1 of 10 characters and an s2 of
            // 4 give a span from 11 to 15, skipping the space.
            return SpannableString(TextUtils.concat(s1, " ", s2)).apply {
                setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            loadPageClicked(page)
                        }
                    },
                    s1.length + 1, s1.length + s2.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }

        @Suppress("SameParameterValue")
        fun onSentMessage(replyModel: BaseMessageModel? = null) {
            // A send drops the remembered parent, so the form goes back to the list footer.
            oldFormParent = null
            controller?.adapter?.showForm()

            // Replies never move pages. A top-level comment on a page where it would not appear
            // jumps to page 1 (sortOrder 1) or the last page (sortOrder 0) and shows a message
            // with a link back.
            if (replyModel == null) {
                if (SpacesApp.getInstance().user!!.sortOrder == 1 && controller!!.currentPage != 1) {
                    mCommentAddView?.setModel(MessageBoxModel.customText(commentAddText(), MessageBoxModel.SEVERITY.INFO))
                    loadPageClicked(1)

                    if (!commentAddLineShowed) {
                        addHeader(mCommentAddLine!!, 0)
                        commentAddLineShowed = true
                    }
                } else if (SpacesApp.getInstance().user!!.sortOrder == 0 && controller!!.currentPage != (mAdapter?.lastPage ?: 1)) {
                    mCommentAddView?.setModel(MessageBoxModel.customText(commentAddText(), MessageBoxModel.SEVERITY.INFO))
                    loadPageClicked(mAdapter?.lastPage ?: 1)

                    if (!commentAddLineShowed) {
                        // Placed after the new-comments line when that line is shown. For example,
                        // with that line present the message goes to footer position 2.
                        addFooter(mCommentAddLine!!, paginationPlace() + 1)
                        commentAddLineShowed = true
                    }
                }
            }
        }

        @Synchronized
        fun showForm() {
            // Skipped when already in the footer, when no container has been set, or in SUB lists,
            // which have no form.
            if (formShowed || mFormContainer == null || mHeaderType == TYPE.SUB) {
                return
            }

            mFormContainer?.let {
                Toolkit.deleteViewFromParent(it)
                it.visibility = View.VISIBLE

                // If the old parent is still alive the container goes back there, and no footer is
                // created.
                oldFormParent?.get().also {
                    if (it != null) {
                        it.addView(mFormContainer)
                        oldFormParent = null
                        return
                    }
                }

                formShowed = true
                // A new ListLineView is made each time the form returns to the footer.
                mFormLine = ListLineView(SpacesApp.context(activity)).apply {
                    addView(mFormContainer)
                }
                addFooter(mFormLine!!)
            }
        }

        @Synchronized
        fun getFormContainerForAdd(viewWhereAdded: CommentView?): FrameLayout? {
            // When a comment view takes the form, the view that held it before is reset first.
            if (viewWhereAdded != null) {
                resetOldForm()
            }

            if (formShowed) {
                removeFooter(mFormLine!!)
                formShowed = false
            } else {
                // The container must have a parent here or the cast fails; that parent is
                // remembered for showForm.
                oldFormParent = WeakReference(mFormContainer!!.parent as ViewGroup)
            }

            if (viewWhereAdded != null) {
                viewWhereAddedRef = WeakReference(viewWhereAdded)
            }

            // The container is always detached and made visible before it is handed out, so the
            // caller can add it anywhere.
            Toolkit.deleteViewFromParent(mFormContainer!!)
            mFormContainer?.visibility = View.VISIBLE

            return mFormContainer
        }

        fun hideHeader() {
            if (mCommentsHeader != null) {
                removeHeader(mCommentsHeader!!)
            }
        }

        val formFragment: CommentTextareaFragment? get() = this@CommentsFragment.formFragment

        override fun onItemAdd() {
            // Once the list has items, the form takes the in-list style, unless the keyboard
            // overlay is active.
            super.onItemAdd()

            if (!keyboardShowed) {
                formFragment?.view?.let {
                    it.background = SpacesApp.d(R.drawable.comment_form_in_list)
                    it.setPadding(0, Toolkit.dpToPx(5), 0, Toolkit.dpToPx(5))
                }
            }
        }

        override fun onItemRemove() {

        }

        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)

            if (!firstLoaded) {
                // The first load reveals a fragment hidden by "gone" and runs onShow once.
                if (arguments != null && requireArguments().getBoolean("gone", false)) {
                    onShow?.invoke()
                    this@CommentsFragment.view?.visibility = View.VISIBLE
                }

                firstLoaded = true
            }

            if (!keyboardShowed) {
                formFragment?.view?.let {
                    // Picks the in-list or the empty-list form style from the content count.
                    if (contentItemsCount > 0) {
                        it.background = SpacesApp.d(R.drawable.comment_form_in_list)
                        it.setPadding(0, Toolkit.dpToPx(5), 0, Toolkit.dpToPx(5))
                    } else {
                        it.background = SpacesApp.d(R.drawable.comment_form_in_empty)
                        it.setPadding(0, 0, 0, Toolkit.dpToPx(5))
                    }
                }
            }

            if (mHeaderType == TYPE.FILE) {
                // The follow button is synced with the controller after every load of a file list.
                changeFollow(controller!!.isSubscribed)
            }
        }

        fun setCommentCnt(cnt: Int) {
            runUI {
                mCommentsCounter?.text = cnt.toString()
            }
        }

        fun setCommentUrl(url: String?) {
            runUI {
                // The all-comments button only gets a working target once a count event brings a
                // url.
                mAllCommentsButton?.setOnClickListener {
                    MainActivity.redirectOnClick(it, url!!)
                }
            }
        }

        override fun onBindViewHolder(
                holder: RecyclerView.ViewHolder,
                position: Int,
                payloads: MutableList<Any>,
        ) {
            // Bundles without comment_id carry new button texts. Bundles with comment_id ask for
            // sub-comments to be revealed, and that is skipped if they already are. Calls with no
            // payload fall back to a full bind.
            if (payloads.isNotEmpty() && holder is ViewHolder) {
                for (payload in payloads) {
                    if (payload is Bundle) {
                        if (!payload.containsKey("comment_id")) {
                            holder.view.changeSubText(
                                payload.getString("expand_text"),
                                payload.getString("collapse_text"),
                            )
                        } else if (!holder.view.isSubCommentsRevealed) {
                            // If the root already has an expand label, the new comment is fetched
                            // by id first and revealed in the callback; otherwise it is revealed
                            // directly.
                            if (holder.comment!!.subComments != null && !TextUtils.isEmpty(holder.comment!!.subComments!!.expandText)) {
                                controller!!.loadCommentsById(
                                    payload.getInt("root_id"),
                                    listOf(payload.getInt("comment_id")),
                                    {},
                                    { _, _ ->
                                        runUI {
                                            holder.view.revealSubComments(null, null)
                                        }
                                    },
                                )
                            } else {
                                runUI {
                                    holder.view.revealSubComments(null, null)
                                }
                            }
                        }
                    }
                }
            } else {
                onBindViewHolder(holder, position)
            }
        }

        override fun getImplItemViewType(position: Int): Int {
            // Comment rows use the single view type 10.
            return 10
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val commentView = CommentView(mContext)
            // With a root controller, the view is bound to it and marked as a sub-comment;
            // otherwise the immediately invoked lambda binds the fragment's own controller.
            rootController?.let {
                commentView.apply {
                    setController(it)
                    setSubFragment(this@CommentsFragment)
                }
            } ?: {
                commentView.setController(controller)
            }()
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            rootController?.let { commentView.subComment() }
            commentView.layoutParams = lp
            return ViewHolder(commentView)
        }

        fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // Stores the model on the holder so that clicks and payload binds can reach it.
            holder.comment = get(position)
            holder.view.setModel(holder.comment!!, this@CommentsFragment)
        }

        override fun onImpBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            onImpBindViewHolder(holder as ViewHolder, i)
        }

        fun paginationPlace(): Int {
            // Number of footer lines before pagination: 1 when the new-comments line is shown,
            // else 0.
            return if (newCommentLineShowed) 1 else 0
        }

        override fun noEmptyView(): Boolean {
            return true
        }

        override val isFirstLoaded: Boolean
            get() = firstLoaded

        fun resetOldForm() {
            // Resets the form in the view that last hosted it and forgets that view.
            viewWhereAddedRef?.let {
                it.get()?.resetForm()
            }
            viewWhereAddedRef = null
        }
    }

    /**
     * Row holder; a click on a row opens that comment's action list. comment is set when the row
     * is bound, and onClick needs that bind to have happened.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
        var view: CommentView
        var comment: CommentModel? = null

        init {
            view = itemView as CommentView
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (activity == null) {
                return
            }

            val items = comment!!.getItemActions()
            SpacDrawableUtils.showActions(SpacesApp.context(activity), items)
        }
    }

    /**
     * Comment input. Each sendMessage uses the temporary fragment or view set just before it,
     * falls back to the controller from setController, and clears both temporary references
     * afterwards.
     */
    class CommentTextareaFragment : TextareaFragment() {
        var commentsFragment = WeakReference<CommentsFragment?>(null)
        /**
         * Set just before a send and cleared after it; when present, it routes the send through
         * that fragment's controller.
         */
        private var tempFragmentRef: WeakReference<CommentsFragment?>? = null
        private var tempViewRef: WeakReference<CommentView?>? = null
        private var mController: WeakReference<CommentsController?> = WeakReference(null)
        private var lastCommentReplyModel: BaseMessageModel? = null

        fun setTempFragment(fragment: CommentsFragment?) {
            tempFragmentRef = WeakReference(fragment)
        }

        fun setTempView(view: CommentView?) {
            tempViewRef = WeakReference(view)
        }

        override val attachmentsMax: Int = 3
        override val maxTextLength: Int = COMMENT_MAX_LENGTH
        override val type: Int = commentsFragment.get()?.mType ?: 0
        override val defaultDirId: Int = -2
        override val hintText: String = SpacesApp.s(R.string.enter_comment)

        /**
         * A msgId other than -1 edits that comment; -1 adds a new one.
         */
        override fun sendMessage(
                message: String,
                attachments: List<AttachModel>?,
                replyModel: BaseMessageModel?,
                msgId: Int,
                replyUserId: Int?,
                replyUserName: String?,
                clearDraft: Boolean,
        ) {
            // Kept so that onSentMessage can tell the adapter whether this was a reply.
            lastCommentReplyModel = replyModel

            val fragment = tempFragmentRef?.get()
            if (fragment != null) {
                if (msgId != -1) {
                    fragment.controller!!.edit(msgId, message, replyModel as CommentModel?, attachments) {
                        runUI {
                            onSentMessage()
                            fragment.controller!!.addItem(it)
                        }
                    }
                } else {
                    fragment.controller!!.add(
                        message,
                        replyModel as CommentModel?,
                        attachments,
                        if (!fragment.controller!!.adapter.isNoMoreData && AppAccountManager.getInstance()
                                .isAuth() && SpacesApp.getInstance().user!!.sortOrder != 1
                        ) {
                            { model: CommentModel ->
                                runUI {
                                    onSentMessage()
                                    if (fragment.controller!!.currentPage == fragment.controller!!.adapter.lastPage) {
                                        fragment.controller!!.addItem(model)
                                    }
                                }
                            }
                        } else {
                            { model: CommentModel ->
                                runUI {
                                    onSentMessage()
                                    fragment.controller!!.addItem(model)
                                }
                            }
                        },
                    )
                }
            } else {
                // With no temporary fragment, the send goes through the controller given to
                // setController, if it is still alive.
                mController.get()?.let { controller ->
                    if (msgId != -1) {
                        controller.edit(msgId, message, replyModel as CommentModel?, attachments) {
                            runUI {
                                onSentMessage()
                                controller.addItem(it)
                            }
                        }
                    } else if (replyModel != null) {
                        // A reply with a hosting view resets that view and reveals its
                        // sub-comments; without one, it goes through onSuccess.
                        tempViewRef?.get().also { view ->
                            controller.add(
                                message,
                                replyModel as CommentModel?,
                                attachments,
                                if (view != null) {
                                    { _: CommentModel ->
                                        runUI {
                                            view.resetForm()
                                            view.revealSubComments(null, null)
                                        }
                                    }
                                } else {
                                    { model: CommentModel ->
                                        onSuccess(model, controller)
                                    }
                                },
                            )
                        }
                    } else {
                        controller.add(message, null, attachments) {
                            onSuccess(it, controller)
                        }
                    }
                }
            }

            // Both references are cleared whatever the route; the callbacks have already captured
            // fragment and view as locals.
            tempFragmentRef = WeakReference(null)
            tempViewRef = WeakReference(null)
        }

        private fun onSuccess(model: CommentModel, controller: CommentsController) {
            runUI {
                onSentMessage()

                // With sortOrder 0 and a page other than the last, the last page is loaded instead
                // of inserting the comment into the wrong page.
                if (SpacesApp.getInstance().user!!.sortOrder == 0 && controller.currentPage != controller.adapter.lastPage) {
                    controller.adapter.loadPageClicked(controller.adapter.lastPage)
                } else {
                    controller.addItem(model)
                }
            }
        }

        fun setController(controller: CommentsController?) {
            mController = WeakReference(controller)
        }

        override fun onSentMessage() {
            super.onSentMessage()

            mController.get()?.let {
                // Passes the stored reply model, so that only top-level sends move the list to
                // another page.
                it.adapter?.onSentMessage(lastCommentReplyModel)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Starts in the empty-list style until newDataLoaded or onItemAdd restyles it.
            view.background = SpacesApp.d(R.drawable.comment_form_in_empty)
            view.setPadding(0, 0, 0, Toolkit.dpToPx(5))
        }
    }

    companion object {
        /**
         * Limit applied through maxTextLength.
         */
        private const val COMMENT_MAX_LENGTH = 2000
    }
}
