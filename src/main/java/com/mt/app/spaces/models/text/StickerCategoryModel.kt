/*
 * Keeps a sticker category with its stickers, and provides a shared loader for the category list.
 * The loader first takes a JSON array cached in shared preferences. It then asks the server for
 * fresh data and overwrites a companion-level field that persists between calls. It returns
 * whatever that field holds when the request call returns.
 */
package com.mt.app.spaces.models.text

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StickerCategoryModel : BaseModel {
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.STICKERS)
    var stickers: List<StickerModel>? = null
        private set

    constructor() : super()
    constructor(attributes: JSONObject) : super(attributes)

    object Contract {
        const val ID = "id"
        const val STICKERS = "stickers"
    }

    companion object {
        const val STICKERS_CACHE = "stickers_cache"
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<StickerCategoryModel>()
        /**
         * Shared by all calls, so a value from an earlier cache read or response survives even
         * when the cache is later empty.
         */
        private var categories: JSONArray? = null

        fun getCategories(): JSONArray? {
            val cache = SpacesApp.instance.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(STICKERS_CACHE, null)
            if (!TextUtils.isEmpty(cache)) {
                try {
                    // A cache that cannot be parsed is ignored and leaves the previous value
                    // untouched.
                    categories = JSONArray(cache)
                } catch (ignored: JSONException) {

                }
            }

            // The success handler updates only the in-memory field, and nothing here writes the
            // response back to preferences.
            val query = ApiQuery.post(ApiQuery.getAction("api/common"), "getStickers", ApiParams())
                .onSuccess { _, response ->
                    categories = JSONArray(response.getString("mainBody"))
                }
                .onFailure { _, _ ->

                }

            // With cached data available, refresh in the background instead of blocking
            if (categories != null) {
                query.forceAsync()
            }
            query.execute()

            // When the request is forced async, the returned value is the cached or earlier one,
            // and the response arrives later through the shared field.
            return categories
        }


    }
}
