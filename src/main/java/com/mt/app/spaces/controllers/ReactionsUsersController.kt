/*
 * Loads the users who reacted to an object by posting to reaction/usersList and turning each JSON
 * user into a UserListItemModel for the recycler. The same reply can update reactionsTabs and the
 * adapter's pagination. A failure callback stores a LoadException, and loadFromNetwork rethrows it
 * once execute returns, so it relies on the callbacks having run by then.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.ReactionsUsersFragment
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.models.reactions.ReactionsListModel
import com.mt.app.spaces.models.user.UserListItemModel

class ReactionsUsersController(adapter: ReactionsUsersFragment.ReactionsUsersAdapter, ip: InitParam): RecyclerController<ReactionsUsersController.InitParam, ReactionsUsersController.LoadParam>(adapter) {
	companion object {
		var DEFAULT_LIMIT = 30
	}

	var currentPage: Int = 1
	var reactionsTabs: ReactionsListModel? = null
	private var mNetworkException: LoadException? = null

	init {
		init(ip)
	}

	override val adapter: ReactionsUsersFragment.ReactionsUsersAdapter
		get() = super.adapter as ReactionsUsersFragment.ReactionsUsersAdapter

	override fun createDefaultLoadParams(): LoadParam {
		return LoadParam(DEFAULT_LIMIT, 0).apply {
			paged = true
		}
	}

	override fun prepareParams(loadParam: LoadParam) {
		if (!loadParam.prepared) {
			// Unless the param is already prepared, the next offset equals the number of items the
			// adapter already holds.
			loadParam.offset = adapter.size()
		}
	}

	fun onRefresh() {
		setNoMoreData(false)
	}

	@Throws(LoadException::class)
	override fun loadFromNetwork(loadParam: LoadParam): ControllerList<UserListItemModel> {
		val list = ControllerList<UserListItemModel>()
		// Cleared first, so an error from an earlier load is not rethrown.
		mNetworkException = null

		ApiQuery.post(ApiQuery.getAction("api/uobj"), "reaction/usersList", ApiParams().also {
			it.put("Ot", initParam!!.objectType)
			it.put("Oid", initParam!!.objectId)
			// The server is paged by currentPage, not by the offset; the offset is used only for
			// the end check below.
			it.put("P", currentPage)
			initParam?.emotion?.let { reaction ->
				it.put("Emotion", reaction)
			}
		}).onSuccess { code, json ->
            val users = json.getJSONArray("users")
            var n = users.length()

            repeat(n) { i ->
				users.getJSONObject(i).let {
					list.add(UserListItemModel().apply {
						setAttributes(it)
						// Negative indexes keep the reply order as sort keys: the first user gets
						// 0 and the third gets -2.
						sortValue = -i.toDouble()
					})
				}
            }
			// Tabs are only replaced when the reply has reactions, so otherwise the previous tabs
			// stay.
			if (json.has("reactions") && !json.isNull("reactions")) {
				val reactionsList = json.getJSONArray("reactions")
				val reactions = arrayListOf<ReactionsListModel.ReactionModel>()
				n = reactionsList.length()
				repeat(n) {
					val reactionObj = reactionsList.getJSONObject(it)
					val reaction = ReactionsListModel.ReactionModel().apply {
						setAttributes(reactionObj)
					}
					reactions.add(reaction)
				}
				reactionsTabs = ReactionsListModel.fromReactions(reactions)
			}
            if (json.has("pagination") && !json.isNull("pagination")) {
				adapter.setPagination(PaginationModel().apply {
					setAttributes(json.getJSONObject("pagination"))
				})
            } else if (currentPage > 1) {
                adapter.badPagePagination(currentPage)
            }
			val count = json.getInt("count")
			// For example, offset 30 plus 20 users against count 50 gives 50 >= 50, so the list is
			// marked as no longer full and loading stops.
			if (loadParam.offset + list.size >= count) {
				list.full = false
			}
		}.onFailure { _, response ->
			mNetworkException = LoadException(if (response != null) ApiQuery.getCodeString(response) else Const.ERROR_DESCR.NOT_AVAIL)
		}.execute()

		mNetworkException?.let {
			throw it
		}

		return list
	}

	class LoadParam(limit: Int, offset: Int) : RecyclerController.LoadParam(limit, offset) {

	}

	class InitParam(var objectType: Int, var objectId: Long, var emotion: Long? = null) : RecyclerController.InitParam() {
		override fun toString() = "Oid: $objectId, Ot: $objectType"
	}
}
