package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.search_contacts.SearchContactModel
import com.mt.app.spaces.models.search_contacts.SearchEmailModel
import com.mt.app.spaces.models.search_contacts.SearchGroupModel
import com.mt.app.spaces.models.search_contacts.SearchUserModel
import org.json.JSONObject

/**
 * Fills the page with the groups, users and e-mail addresses of a user_groups list answer, in
 * that order. Each item gets the running position from the page offset as its list id (which the
 * search models sort by) and sort value, so pages keep the server's order in the adapter.
 */
internal class LoadFromNetworkSuccess(
    private val offset: Int,
    private val list: ControllerList<SearchContactModel>,
    private val controller: SearchContactsController
) : (Int, JSONObject) -> Unit {
    override fun invoke(responseCode: Int, response: JSONObject) {
        var position = offset
        response.optJSONArray("groups")?.let { arr ->
            for (i in 0 until arr.length()) {
                list.add(SearchGroupModel(arr.getJSONObject(i)).apply { listId = position; sortValue = (position++).toDouble() })
            }
        }
        response.optJSONArray("users")?.let { arr ->
            for (i in 0 until arr.length()) {
                list.add(SearchUserModel(arr.getJSONObject(i)).apply { listId = position; sortValue = (position++).toDouble() })
            }
        }
        response.optJSONArray("emails")?.let { arr ->
            for (i in 0 until arr.length()) {
                list.add(SearchEmailModel(arr.getJSONObject(i)).apply { listId = position; sortValue = (position++).toDouble() })
            }
        }
        // A page that reaches the server's total ends the list even when it is full-sized.
        if (response.has("count") && position >= response.getInt("count")) {
            list.setFull(false)
        }
    }
}
