/*
 * Keeps one shared copy of the user heads config: a cost map and a list of categories, each
 * holding head icons. getInstance creates the instance on first use and fills it from the JSON
 * cached in shared preferences under "user_heads_model". load posts "getUserHeadsConfig" to
 * api/services, applies the response, sets the shared isLoaded flag and caches the raw response
 * for the next start. reload clears that flag so that load fetches again. femaleIcons and
 * maleIcons pick the category whose outerId is 2 or 1.
 */
package com.mt.app.spaces.models.services

import android.os.Parcelable
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor means every caller gets the shared instance through getInstance.
 */
class UserHeadsModel private constructor() : BaseModel()
{
    /**
     * Int-to-Int map read from the "Cost" key.
     */
    @ModelField(json = Contract.COST)
    var cost: HashMap<Int, Int>? = null

    @ModelField(json = Contract.TYPES)
    var categories: ArrayList<CategoryModel>? = null

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any { return super.clone() }

    /**
     * Returns the heads of the first category with outerId 2, or a new empty list that is not
     * linked to the model. It throws if categories is null, or if the matching category has null
     * heads.
     */
    val femaleIcons: ArrayList<HeadModel>
        get()
        {
            for(category in categories!!)
            {
                if(category.outerId == 2)
                {
                    return category.heads!!
                }
            }
            return ArrayList()
        }
    /**
     * Same lookup as femaleIcons, but for outerId 1.
     */
    val maleIcons: ArrayList<HeadModel>
        get()
        {
            for(category in categories!!)
            {
                if(category.outerId == 1)
                {
                    return category.heads!!
                }
            }
            return ArrayList()
        }

    override fun init()
    {
        super.init()

        cost = HashMap()
        categories = ArrayList()
    }

    object Contract : BaseModel.Contract()
    {
        const val TYPES = "Types"
        const val COST = "Cost"
    }

    class HeadModel : BaseModel()
    {
        @ModelField(json = Contract.ID)
        override var outerId: Int = 0

        @ModelField(json = Contract.IMG)
        var img: String? = null

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any
        { return super.clone() }

        override fun init()
        {
            super.init()

            img = ""
        }

        object Contract : BaseModel.Contract()
        {
            const val ID = "id"
            const val IMG = "img"
        }

        companion object
        {
            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    class CategoryModel() : BaseModel()
    {
        @ModelField(json = Contract.ID)
        override var outerId: Int = 0

        @ModelField(json = Contract.NAME)
        var name: String? = null

        @ModelField(json = Contract.HEADS)
        var heads: ArrayList<HeadModel>? = null

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any { return super.clone() }

        override fun init()
        {
            super.init()

            name = ""
            heads = ArrayList()
        }

        object Contract : BaseModel.Contract()
        {
            const val ID = "id"
            const val NAME = "name"
            /**
             * A category's heads are read from the JSON key "icons", not "heads".
             */
            const val HEADS = "icons"
        }

        companion object
        {
            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    /**
     * Clearing the flag first is needed, because load returns at once while isLoaded is true.
     */
    fun reload()
    {
        isLoaded = false
        load()
    }

    /**
     * The flag is set only in the success callback, so calls made before a response arrives each
     * send a request, and a failed request leaves the flag false so that a later call tries again.
     */
    fun load()
    {
        if(isLoaded) return
        ApiQuery.post(ApiQuery.getAction("api/services"), "getUserHeadsConfig", ApiParams())
                .onSuccess { _: Int, response: JSONObject ->
                    setAttributes(response)
                    isLoaded = true

                    // The raw response is stored so that getInstance can fill a new instance from
                    // it before any network call.
                    SpacesApp.getInstance().sharedPreferences.edit()
                            .putString("user_heads_model", response.toString())
                            .apply()
                }
                .execute()
    }

    companion object {
        @JvmStatic
        fun getInstance(): UserHeadsModel
        {
            if(instance == null)
            {
                instance = UserHeadsModel()
                // The cache is read only when no load has succeeded yet.
                if(!isLoaded)
                {
                    val data = SpacesApp.getInstance().sharedPreferences.getString("user_heads_model", "")

                    // The default "" passed to getString stands for "nothing cached", so that case
                    // skips parsing.
                    if (data != null && data != "")
                    {
                        try
                        {
                            instance!!.setAttributes(JSONObject(data))
                        }
                        catch (e: JSONException)
                        {
                            // A malformed cached config is skipped
                        }
                    }
                }
            }
            return instance!!
        }

        /**
         * Kept in the companion so that it outlives the instance. It is writable only inside this
         * class, by load and reload.
         */
        var isLoaded = false
            private set

        private var instance: UserHeadsModel? = null

        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
