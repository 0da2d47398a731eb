/*
 * Combines an InitModel, which carries a token and URL, with a SiteButtonModel whose data array
 * lists games under include and exclude keys. The token and url getters read through initData.
 * includeGames and excludeGames both call getGames, which scans the button data for entries with a
 * matching key and flattens their value arrays into one list. InitModel and the outer class each
 * declare a CREATOR for Parcelable use.
 */
package com.mt.app.spaces.models.games

import android.os.Parcelable

import com.mt.app.spaces.models.SiteButtonModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class MiniGamesSelectorModel : BaseModel() {
    @ModelField(json = Contract.INIT_DATA)
    var initData: InitModel? = null

    @ModelField(json = Contract.BUTTON)
    var button: SiteButtonModel? = null

    public override fun clone() = super.clone()

    /**
     * Both getters fall back to an empty string while initData is null, so callers never receive
     * null.
     */
    val token: String
        get() = initData?.token ?: ""

    val url: String
        get() = initData?.url ?: ""

    /**
     * Each read rebuilds the list from the button data, so every call returns a new list.
     */
    val includeGames: ArrayList<String>
        get() = getGames(Contract.INCLUDE_GAMES)

    val excludeGames: ArrayList<String>
        get() = getGames(Contract.EXCLUDE_GAMES)

    // Collects the string values of every button data entry whose "key" equals the given key
    private fun getGames(key: String): ArrayList<String> {
        val out = ArrayList<String>()
        // With no button the result is an empty list; a missing "key" in an entry makes getString
        // throw JSONException.
        val button = button ?: return out
        for (i in 0 until button.data.length()) {
            val element = button.data.optJSONObject(i).takeIf { it.getString("key") == key } ?: continue
            // For example, data [{key:"include-games", value:["a","b"]}, {key:"exclude-games",
            // value:["c"]}] gives include ["a","b"] and exclude ["c"]. Several matching entries
            // are appended in order, with duplicates kept.
            val games = element.getJSONArray("value")
            for (j in 0 until games.length())
                out.add(games.getString(j))
        }
        return out
    }

    object Contract : BaseModel.Contract() {
        const val INIT_DATA = "initData"
        const val BUTTON = "button"
        const val INCLUDE_GAMES = "include-games"
        const val EXCLUDE_GAMES = "exclude-games"
    }

    /**
     * Inside InitModel, Contract resolves to its own nested object, not to the outer one.
     */
    class InitModel : BaseModel() {
        @ModelField(json = Contract.TOKEN)
        var token = ""

        @ModelField(json = Contract.URL)
        var url = ""

        public override fun clone() = super.clone()

        object Contract : BaseModel.Contract() {
            const val TOKEN = "token"
            const val URL = "url"
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
