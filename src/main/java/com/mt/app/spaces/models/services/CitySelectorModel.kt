/*
 * Holds the data for a city selector: the chosen country, city and region, a label, a button,
 * access settings, error text and empty-state text, each field tagged with the JSON key it maps
 * to. display builds a CitySelectorView and hands it this model, so the view reads its state from
 * here. CountryModel and CityModel have the same shape and each carries a list of OfferModel
 * entries, while RegionModel has the same fields without offers. Each nested class has an init
 * that resets its fields, a Contract object repeating its JSON keys, and a CREATOR taken from
 * PJModel.parcelableCreator.
 */
package com.mt.app.spaces.models.services

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import com.mt.app.spaces.models.SiteButtonModel
import com.mt.app.spaces.models.acl.ACLSettingsModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.CitySelectorView
import java.util.ArrayList

class CitySelectorModel : BaseModel()
{
    @ModelField(json = "country")
    var country: CountryModel? = null

    @ModelField(json = "city")
    var city: CityModel? = null

    @ModelField(json = "region")
    var region: RegionModel? = null

    @ModelField(json = "label")
    var label: String = ""

    @ModelField(json = "button")
    var button: SiteButtonModel? = null

    @ModelField(json = "access_settings")
    var accessSettings: ACLSettingsModel? = null

    @ModelField(json = "error")
    var error: String = ""

    @ModelField(json = "empty_text")
    var emptyText: String = ""

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any
    { return super.clone() }

    /**
     * Each call builds a new CitySelectorView bound to this same model instance, so changes made
     * to the model later are seen by every view built from it.
     */
    override fun display(context: Context): View
    {
        val cityListView = CitySelectorView(context)
        cityListView.setModel(this)
        return cityListView
    }

    /**
     * Resets every field to its declared default: nested models and the button become null and the
     * texts become empty strings.
     */
    override fun init() {
        super.init()

        country = null
        city = null
        region = null
        label = ""
        button = null
        accessSettings = null
        error = ""
        emptyText = ""
    }

    object Contract : BaseModel.Contract() {
        const val LABEL = "label"
        const val COUNTRY = "country"
        const val CITY = "city"
        const val REGION = "region"
        const val BUTTON = "button"
        const val ACCESS_SETTINGS = "access_settings"
        const val ERROR = "error"
        const val EMPTY_TEXT = "empty_text"
    }

    /**
     * One offer entry inside a country's or city's offers list, with an id, a caption, a button
     * name and an optional country.
     */
    class OfferModel : BaseModel() {

        @ModelField(json = "id")
        var id: Int = 0

        @ModelField(json = "caption")
        var caption: String = ""

        @ModelField(json = "btn_name")
        var btnName: String = ""

        @ModelField(json = "country")
        var country: CountryModel? = null

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any
        { return super.clone() }

        /**
         * Joins the offer caption with its country's caption, so caption "A" and country caption
         * "B" give "A, B". If the country is null or its caption is empty, TextUtils.isEmpty is
         * true and only "A" is returned.
         */
        fun getFullCaption(): String?
        {
            return caption + (if (!TextUtils.isEmpty(country?.caption)) ", " + country?.caption  else "")
        }

        override fun init() {
            super.init()

            id = 0
            caption = ""
            btnName = ""
            country = null
        }

        object Contract : BaseModel.Contract() {
            const val ID = "id"
            const val CAPTION = "caption"
            const val BTN_NAME = "btn_name"
            const val COUNTRY = "country"
        }

        companion object {

            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    /**
     * A country choice with its name, int value, caption, button name and the offers listed under
     * it.
     */
    class CountryModel : BaseModel() {

        @ModelField(json = "name")
        var name: String = ""

        @ModelField(json = "value")
        var value: Int = 0

        @ModelField(json = "caption")
        var caption: String = ""

        @ModelField(json = "btn_name")
        var btnName: String = ""

        @ModelField(json = "offers")
        var offers: ArrayList<OfferModel> = ArrayList<OfferModel>()

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any
        { return super.clone() }

        override fun init() {
            super.init()

            name = ""
            value = 0
            caption = ""
            btnName = ""
            // Assigns a new empty list instead of clearing the old one, so a list that was already
            // handed out keeps its contents.
            offers = ArrayList()
        }

        object Contract : BaseModel.Contract() {
            const val NAME = "name"
            const val VALUE = "value"
            const val CAPTION = "caption"
            const val BTN_NAME = "btn_name"
            const val OFFERS = "offers"
        }

        companion object {

            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    /**
     * Same fields and JSON keys as CountryModel, used for the city choice.
     */
    class CityModel : BaseModel() {

        @ModelField(json = "name")
        var name: String = ""

        @ModelField(json = "value")
        var value: Int = 0

        @ModelField(json = "caption")
        var caption: String = ""

        @ModelField(json = "btn_name")
        var btnName: String = ""

        @ModelField(json = "offers")
        var offers: ArrayList<OfferModel> = ArrayList<OfferModel>()

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any
        { return super.clone() }

        override fun init() {
            super.init()

            name = ""
            value = 0
            caption = ""
            btnName = ""
            offers = ArrayList()
        }

        object Contract : BaseModel.Contract() {
            const val NAME = "name"
            const val VALUE = "value"
            const val CAPTION = "caption"
            const val BTN_NAME = "btn_name"
            const val OFFERS = "offers"
        }

        companion object {

            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    /**
     * Same as CountryModel and CityModel but without an offers list.
     */
    class RegionModel : BaseModel() {

        @ModelField(json = "name")
        var name: String = ""

        @ModelField(json = "value")
        var value: Int = 0

        @ModelField(json = "caption")
        var caption: String = ""

        @ModelField(json = "btn_name")
        var btnName: String = ""

        @Throws(CloneNotSupportedException::class)
        override fun clone(): Any
        { return super.clone() }

        override fun init() {
            super.init()

            name = ""
            value = 0
            caption = ""
            btnName = ""
        }

        object Contract : BaseModel.Contract() {
            const val NAME = "name"
            const val VALUE = "value"
            const val CAPTION = "caption"
            const val BTN_NAME = "btn_name"
        }

        companion object {

            @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
        }
    }

    /**
     * Parcelable creator for the outer model, taken from the same PJModel factory as the nested
     * classes.
     */
    companion object {

        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
