/*
 * Shows the user's pending friend requests in a recycler list, with rows loaded by a
 * FriendsPendingsController that writes into this fragment's own adapter. onCreate subscribes to
 * five Observation friend events, builds the adapter before the controller (which takes it in its
 * constructor) and starts the first load. createAdapter hands back that same instance with `!!`,
 * so it relies on onCreate having already run. Events arriving in onAction either drop a row or
 * rewrite its buttons, and page or load-more clicks in the adapter route back through the fragment
 * to the controller. onDestroy unsubscribes and destroys the controller.
 */
package com.mt.app.spaces.activities.friends.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.FriendsActivity
import com.mt.app.spaces.activities.friends.controllers.FriendsPendingsController
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.user.UserListItemModel
import com.mt.app.spaces.models.user.friend.AddFriendModel
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.user.UserListItemView

class FriendsPendingsFragment : RecyclerFragment(), Observation.OnActionListener {

    /**
     * Null until onCreate, so every use is null-safe except refreshData, which throws if called
     * before onCreate.
     */
    private var controller: FriendsPendingsController? = null

    override fun loadData() {
        controller?.loadData()
    }

    /**
     * Created in onCreate and shared with the controller, so rows the controller loads and rows
     * changed by onAction land in the same list.
     */
    var adapter: FriendsPendingsAdapter? = null

    override fun createAdapter(): FriendsPendingsAdapter {
        return adapter!!
    }

    override fun getEmptyText(): String {
        return SpacesApp.s(R.string.empty_list)
    }

    /**
     * The page number is stored on the controller before loading because loadData takes no page
     * argument. For example, clicking page 3 sets currentPage to 3, then fetches it.
     */
    fun loadDataPage(page: Int) {
        controller?.let {
            it.currentPage = page
            it.loadData()
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // drop the user from the list
            Observation.REJECT_FRIEND_PENDING -> {
                // The first event argument must be the Int user id; any other type makes this cast
                // throw.
                val userId = args[0] as Int
                SpacesApp.runUI {
                    // The list change is posted to the UI thread, and null entries are skipped so
                    // the outerId comparison cannot fail on them.
                    adapter?.removeItems { item ->
                        item != null && item.outerId == userId }
                }
            }
            // mark as already friends
            Observation.ADD_FRIEND -> {
                val userId = args[0] as Int
                // Items are changed on the thread that delivered the event. Only the change
                // notification is posted to the UI thread.
                adapter?.applyToItems { _, item ->
                    if (item is UserListItemModel && userId == item.outerId) {
                        // The button list is rebuilt keeping only AddFriendModel entries, so other
                        // button kinds on the row are dropped. For example, [AddFriendModel,
                        // other] becomes [AddFriendModel] with alreadyFriends set to true.
                        val newButtons: ArrayList<BaseModel> = ArrayList()
                        item.alongButtons.forEach {
                            if (it is AddFriendModel) {
                                it.alreadyFriends = true
                                newButtons.add(it)
                            }
                        }
                        item.alongButtons = newButtons
                        SpacesApp.runUI {
                            adapter?.notifyItemChanged(item)
                        }
                    }
                }
            }
            // mark a pending request
            Observation.ADD_FRIEND_PENDING -> {
                val userId = args[0] as Int
                // Same rebuild as ADD_FRIEND, but it sets pendingExists instead of alreadyFriends.
                adapter?.applyToItems { _, item ->
                    if ((item is UserListItemModel) && userId == item.outerId) {
                        val newButtons: ArrayList<BaseModel> = ArrayList()
                        item.alongButtons.forEach {
                            if (it is AddFriendModel) {
                                it.pendingExists = true
                                newButtons.add(it)
                            }
                        }
                        item.alongButtons = newButtons
                        SpacesApp.runUI {
                            adapter?.notifyItemChanged(item)
                        }
                    }
                }
            }
            // mark as no longer friends
            Observation.DELETE_FRIEND -> {
                val userId = args[0] as Int
                // Same rebuild pattern, this time clearing alreadyFriends on the kept
                // AddFriendModel buttons.
                adapter?.applyToItems { _, item ->
                    if ((item is UserListItemModel) && userId == item.outerId) {
                        val newButtons: ArrayList<BaseModel> = ArrayList()
                        item.alongButtons.forEach {
                            if (it is AddFriendModel) {
                                it.alreadyFriends = false
                                newButtons.add(it)
                            }
                        }
                        item.alongButtons = newButtons
                        SpacesApp.runUI {
                            adapter?.notifyItemChanged(item)
                        }
                    }
                }
            }
            // clear the pending request
            Observation.REVOKE_FRIEND_PENDING -> {
                val userId = args[0] as Int
                // Same rebuild pattern, this time clearing pendingExists.
                adapter?.applyToItems { _, item ->
                    if ((item is UserListItemModel) && userId == item.outerId) {
                        val newButtons: ArrayList<BaseModel> = ArrayList()
                        item.alongButtons.forEach {
                            if (it is AddFriendModel) {
                                it.pendingExists = false
                                newButtons.add(it)
                            }
                        }
                        item.alongButtons = newButtons
                        SpacesApp.runUI {
                            adapter?.notifyItemChanged(item)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These subscriptions match the five branches handled in onAction. All of them are dropped
        // together by removeListener(this) in onDestroy.
        Observation.getInstance().addListener(this, Observation.REJECT_FRIEND_PENDING)
        Observation.getInstance().addListener(this, Observation.ADD_FRIEND)
        Observation.getInstance().addListener(this, Observation.DELETE_FRIEND)
        Observation.getInstance().addListener(this, Observation.ADD_FRIEND_PENDING)
        Observation.getInstance().addListener(this, Observation.REVOKE_FRIEND_PENDING)
        // The adapter must exist before the controller is built, because the controller is
        // constructed with it via `!!`.
        adapter = FriendsPendingsAdapter()
        val param = FriendsPendingsController.InitParam()
        controller = FriendsPendingsController(adapter!!, param)
        controller?.loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        Observation.getInstance().removeListener(this)
        controller?.destroy()
    }

    /**
     * Each time the fragment resumes it resets the host activity's location trail to three
     * entries: the user's own page, the friends list section and the pendings section.
     */
    override fun onResume() {
        super.onResume()
        (activity as? FriendsActivity)?.updateLocation(arrayListOf(
            LocationView.LocationItem(0, SpacesApp.instance.user?.name ?: "",
                InfoModel.getInstance().getMySiteUrl(SpacesApp.instance.user?.name ?: "")),
            LocationView.LocationItem(FriendsActivity.SECTION.LIST, SpacesApp.s(R.string.friends), null),
            LocationView.LocationItem(FriendsActivity.SECTION.PENDINGS, SpacesApp.s(R.string.friends_pendings), null)
        ))
    }

    override fun refreshData() {
        // The first-load state is reset before reloading. The controller's refresh hook runs
        // before the new load with paged, prepared parameters is started.
        adapter?.resetFirstLoad()
        val param = controller!!.createDefaultLoadParams()
        param.prepared = true
        param.paged = true
        controller?.onRefresh()
        controller?.loadData(param)
    }

    inner class FriendsPendingsAdapter : BaseRecyclerAdapter<ViewHolder, UserListItemModel>(UserListItemModel::class.java, false) {

        private var firstLoaded = true

        /**
         * Binds the model at this position into the holder's row view.
         */
        override fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(get(position))
        }

        /**
         * A load-more click continues with the controller's current paging state through the
         * fragment.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@FriendsPendingsFragment.loadData()
        }

        override fun loadPageClicked(page: Int) {
            super.loadPageClicked(page)
            this@FriendsPendingsFragment.loadDataPage(page)
        }

        /**
         * Runs after each batch of rows arrives. It stops the pull-to-refresh spinner if one is
         * showing.
         */
        override fun newDataLoaded(dbLoad: Boolean, reverse: Boolean) {
            super.newDataLoaded(dbLoad, reverse)
            // The layout is read through get(), which can return null, so the refreshing check is
            // null-safe.
            val layout = this@FriendsPendingsFragment.mSwipeRefreshLayout.get()
            if (layout?.isRefreshing == true)
                layout.isRefreshing = false
            // Only a load that did not come from the local database clears the first-load flag.
            if (firstLoaded && !dbLoad) {
                firstLoaded = false
            }
        }

        override fun onImpCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Each row is a UserListItemView, full width and wrapping its content.
            val view = UserListItemView(SpacesApp.context(this@FriendsPendingsFragment.context))
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
            // The 12dp top margin spaces consecutive rows apart.
            lp.setMargins(0, Toolkit.dpToPx(12), 0, 0)
            view.layoutParams = lp
            return ViewHolder(view)
        }
    }

    /**
     * Holds one UserListItemView and the model last bound to it.
     */
    inner class ViewHolder(private val view: UserListItemView) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private var item: UserListItemModel? = null

        init {
            // Focus is turned off on the row view itself.
            view.isFocusable = false
            view.isFocusableInTouchMode = false
        }

        /**
         * The model is kept on the holder as well as passed to the view.
         */
        fun bind(item: UserListItemModel) {
            this.item = item
            view.setModel(item)
        }

        override fun onClick(v: View) {

        }
    }
}
