package com.mt.app.spaces.models

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.MenuItem
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.fragments.MenuFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * The side menu's content as the server gives it (api/sidebar get): its "items", each a link with
 * a title, address, icon and counter. fill() shows the last answer at once (kept in the
 * preferences), then asks again and shows the new one.
 */
class SideBarModel private constructor() {

    private var mItems: JSONObject? = null

    fun fill(menu: MenuFragment) {
        if (mItems == null) {
            val cached = SpacesApp.instance.sharedPreferences.getString(Const.PREFERENCES.SIDEBAR, null)
            if (!cached.isNullOrEmpty()) {
                try {
                    mItems = JSONObject(cached)
                } catch (e: JSONException) {
                    // A damaged copy is replaced by the next answer
                }
            }
        }
        mItems?.let { menu.setItems(itemsOf(it)) }

        ApiQuery.post(ApiQuery.getAction("api/sidebar"), "get", ApiParams())
            .onSuccess { _, response ->
                mItems = response
                SpacesApp.instance.sharedPreferences.edit()
                    .putString(Const.PREFERENCES.SIDEBAR, response.toString()).apply()
                menu.setItems(itemsOf(response))
            }
            .execute()
    }

    /**
     * The user's row (when signed in), then the links.
     */
    private fun itemsOf(response: JSONObject): List<MenuItem> {
        val result = ArrayList<MenuItem>()
        if (SpacesApp.instance.user != null) result.add(MenuItem.getUser())
        val items = response.optJSONArray("items") ?: return result
        for (i in 0 until items.length()) {
            val json = items.optJSONObject(i) ?: continue
            result.add(MenuItem.getCustomLinkFromJSON(json, false))
        }
        return result
    }

    companion object {
        private var INSTANCE: SideBarModel? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SideBarModel {
            if (INSTANCE == null) INSTANCE = SideBarModel()
            return INSTANCE!!
        }

        @get:JvmName("instanceProp")
        val instance: SideBarModel
            get() = getInstance()
    }
}
