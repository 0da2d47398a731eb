/*
 * Lists the users who reacted to an object and can filter them by one reaction, using a recycler
 * adapter that is filled by a ReactionsUsersController. onCreate reads the object id, object type
 * and emotion from the arguments, builds the adapter, then builds the controller around that
 * adapter and starts loading. loadData and loadDataPage forward to whichever controller is
 * current. After the first non-database load, the adapter adds a header of reaction tabs taken
 * from the controller. Picking a tab destroys the controller and creates a new one for that
 * emotion. Each row shows a user and, when its main button is an emoji, that emoji's icon at the
 * end.
 */
package com.mt.app.spaces.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ReactionsUsersController
import com.mt.app.spaces.models.EmojiModel
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.user.UserListItemModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.reactions.ReactionsListView
import com.mt.app.spaces.views.user.UserListItemView

class ReactionsUsersFragment : RecyclerFragment() {
    /**
     * objectId and objectType are kept so that a replacement controller can be built for another
     * reaction filter.
     */
    private var objectId = 0L
    private var objectType = 0
    /**
     * onCreate sets this with Bundle.getLong, so a missing "emotion_id" key gives 0, not null; the
     * tab action replaces it.
     */
    private var emotion: Long? = null
    private val skeletonLayoutResId: Int = R.layout.skeleton_people
    /**
     * The tab action recomputes this from the adapter size clamped to 1..10: 3 rows keep 3, 25
     * rows give 10, 0 rows give 1, and a null adapter gives 10.
     */
    private var currentSkeletonItemCount: Int = 10
    fun getSkeletonLayoutResId(): Int = skeletonLayoutResId
    fun getSkeletonItemCount(): Int = currentSkeletonItemCount
    private var adapter: ReactionsUsersAdapter? = null
    private var controller: ReactionsUsersController? = null
    override fun getEmptyText(): String {
        return SpacesApp.s(R.string.empty_list)
    }

    /**
     * Must run only after onCreate has set the adapter, because the !! throws on null.
     */
    override fun createAdapter(): ReactionsUsersAdapter =
        adapter!!

    override fun loadData() {
        controller?.loadData()
    }

    /**
     * Sets the page on the current controller before loading; it does nothing when there is no
     * controller.
     */
    fun loadDataPage(page: Int) {
        controller?.let {
            it.currentPage = page
            it.loadData()
        }
    }

    inner class ReactionsUsersAdapter : BaseRecyclerAdapter<ViewHolder, UserListItemModel>(UserListItemModel::class.java, false) {
        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = UserListItemView(SpacesApp.context(context))
            view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            return ViewHolder(view)
        }

        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        private var reactionsLine: ListLineView? = null
        private var reactionsTabs: ReactionsListView? = null
        /**
         * Adds the tab header only when the controller has tabs and no header exists yet. It
         * removes the header and clears both view references when the controller has no tabs.
         */
        private fun tabsProcess() {
            val model = controller?.reactionsTabs
            if (model == null) {
                reactionsLine?.let {
                    removeHeader(it)
                    reactionsLine = null
                    reactionsTabs = null
                }
                return
            }
            // An existing header is kept as it is, so a filter change does not rebuild the tabs.
            if (reactionsLine != null) return
            controller?.reactionsTabs?.let { tabs ->
                reactionsLine = ListLineView(SpacesApp.context(context)).also { it.background = SpacesApp.d(R.drawable.button_view_state) }
                reactionsTabs = ReactionsListView(SpacesApp.context(context)).also {
                    it.withAll = true
                    it.styleForReaction(SpacDrawableUtils.getBackgroundList(SpacDrawableUtils.getCorneredRectStroke(R.color.reactions_selected_background, 20, 1), SpacDrawableUtils.getCorneredRect(R.color.reactions_selected_background, 20)), ColorDrawable(SpacesApp.c(R.color.colorWhite)), R.color.colorBlack)
                    // Restart loading with the selected reaction as filter
                    it.customAction = { _, emotion ->
                        currentSkeletonItemCount = adapter?.size()?.coerceAtLeast(1)?.coerceAtMost(10) ?: 10
                        adapter?.onLoadingStarted()
                        controller?.destroy(true)
                        firstLoaded = true
                        this@ReactionsUsersFragment.emotion = emotion
                        controller = ReactionsUsersController(checkNotNull(adapter), ReactionsUsersController.InitParam(objectType = objectType, objectId = objectId, emotion = emotion))
                        controller?.loadData()
                    }
                    it.setModel(tabs)
                }
                // The tabs are wrapped in a padded line view, and that line view becomes the
                // adapter header.
                reactionsTabs?.let { reactionsTabs -> reactionsLine?.addView(reactionsTabs) }
                reactionsLine?.let {
                    it.setPadding(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8))
                    addHeader(it)
                }
            }
        }

        /**
         * True until the first network load (dbLoad false) after a controller is created; the tab
         * action sets it back to true.
         */
        private var firstLoaded = true
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            if (firstLoaded && !dbLoad) {
                firstLoaded = false
                tabsProcess()
                // Returns to the top once for each new controller, after its first network page.
                listLayoutManager?.scrollToPosition(0)
            }
        }

        /**
         * Load-more and page clicks go through the fragment, so they reach the current controller
         * even after a tab change has replaced it.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@ReactionsUsersFragment.loadData()
        }

        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            this@ReactionsUsersFragment.loadDataPage(page)
        }

    }

    /**
     * Clicks do nothing, and the row view is made non-focusable.
     */
    inner class ViewHolder(private val view: UserListItemView) : RecyclerView.ViewHolder(view), View.OnClickListener {
        override fun onClick(v: View) {
        }

        init {
            view.isFocusable = false
            view.isFocusableInTouchMode = false
        }

        private var item: UserListItemModel? = null
        /**
         * A new image view is passed to showCustomEnd on each bind that has an emoji; rows without
         * an emoji only get setModel.
         */
        fun bind(item: UserListItemModel) {
            this.item = item
            view.setModel(item)
            (item.mainButton as? EmojiModel)?.let { emoji ->
                view.showCustomEnd(AppCompatImageView(SpacesApp.context(context)).also {
                    // Width is the emoji width plus 8 dp of padding on each side, and height is 24
                    // dp plus that padding; for example, an emoji width of 20 gives 36 dp by 40
                    // dp, converted to px.
                    it.layoutParams = LinearLayout.LayoutParams(Toolkit.dpToPx(emoji.width) + Toolkit.dpToPx(8) * 2, Toolkit.dpToPx(24) + Toolkit.dpToPx(8) * 2)
                    it.setPadding(Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8), Toolkit.dpToPx(8))
                    // The image URL is the iconUrl from InfoModel joined to the emoji's src2x
                    // path.
                    SpacesApp.loadPictureInView(InfoModel.instance.iconUrl + emoji.src2x, it)
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            objectId = it.getLong("object_id")
            objectType = it.getInt("object_type")
            emotion = it.getLong("emotion_id")
        }
        adapter = ReactionsUsersAdapter()
        // The adapter must exist first, because the controller is built around it through
        // checkNotNull.
        controller = ReactionsUsersController(checkNotNull(adapter), ReactionsUsersController.InitParam(objectType = objectType, objectId = objectId, emotion = emotion))
        controller?.loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Here destroy is called with no argument, whereas the tab action calls destroy(true) on
        // the controller it replaces.
        controller?.destroy()
    }
}
