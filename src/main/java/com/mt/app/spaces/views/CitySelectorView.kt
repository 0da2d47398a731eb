/*
 * A location picker row with a caption, an autocomplete text field, a list of radio-button choices
 * and optional access settings. setModel fills the caption, field text, stored ids and key names
 * from a CitySelectorModel and builds the first list of choices. Typing replaces that list with
 * results from ServicesController.searchCities. A tap on any choice goes through LocationClick,
 * which resets all three ids and sets at most one of them. Focus on the field swaps the access
 * settings for the search button and choice list, and getParams reads the stored names and ids
 * back out as a map.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ServicesController
import com.mt.app.spaces.models.services.CitySelectorModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.acl.ACLSettingsView
import com.mt.app.spaces.views.base.RightRadioButton

class CitySelectorView(context: Context) : LinearLayout(context), TextWatcher,
    TextView.OnEditorActionListener {

    private val caption:TextView
    private val searchButton: AppCompatImageView
    private val cityView: AutoCompleteViewWithClearFocus
    private val citiesContainer: LinearLayout
    private val accessSettingsView: ACLSettingsView

    /**
     * Ids of the chosen location, where 0 means nothing chosen at that level; LocationClick leaves
     * at most one of them non-zero, while setModel may set all three from the model.
     */
    private var currentCountry: Int = 0
    private var currentRegion: Int = 0
    var currentCity: Int = 0
        private set
    /**
     * Key names under which getParams reports each id; only setModel sets them, so they are empty
     * strings until it runs.
     */
    private var countryName: String = ""
    private var regionName: String = ""
    private var cityName: String = ""

    /**
     * Called each time the city field gains focus, after the search button and choice list are
     * shown.
     */
    var onFieldFocus:(()->Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.city_selector_view, this, true)
        caption = findViewById(R.id.selector_caption)
        searchButton = findViewById(R.id.search_button)
        accessSettingsView = findViewById<ACLSettingsView>(R.id.access_settings)
        accessSettingsView.fragmentMode = true
        citiesContainer = findViewById(R.id.cities_container)
        cityView = findViewById<AutoCompleteViewWithClearFocus>(R.id.city).apply {
            background = SpacDrawableUtils.getAroundBackground(R.color.sidebar_bg_search_stroke_light, R.color.colorWhite)
            setTextColor(SpacesApp.c(R.color.colorBlack))
            addTextChangedListener(this@CitySelectorView)
            setOnEditorActionListener(this@CitySelectorView)
            // Gaining focus hides the access settings and shows the search button and choice list;
            // losing focus reverses all three.
            setOnFocusChangeListener{_, hasFocus ->
                if(hasFocus){
                    accessSettingsView.visibility = View.GONE

                    searchButton.visibility = View.VISIBLE
                    citiesContainer.visibility = View.VISIBLE
                    onFieldFocus?.invoke()
                }else{
                    accessSettingsView.visibility = View.VISIBLE
                    searchButton.visibility = View.GONE
                    citiesContainer.visibility = View.GONE
                }
            }
        }
        searchButton?.run{
            setOnClickListener{
                searchButtonAction(cityView.text.toString())
            }
        }
    }

    /**
     * Choice kinds passed to LocationClick; EMPTY matches none of its branches, so all three ids
     * stay 0.
     */
    object LOCATION{
        const val EMPTY = 1
        const val CITY = 2
        const val REGION = 3
        const val COUNTRY = 4
    }

    /**
     * Closes editing, puts the caption in the field, resets every id and stores the id only at the
     * chosen level. Example: a city choice with id 42 leaves currentCity 42 and both currentRegion
     * and currentCountry 0.
     */
    private fun LocationClick(type: Int, id: Int, caption: String){
        cityView.clearFocus()
        Toolkit.hideKeyboard(cityView)
        citiesContainer.visibility = View.GONE
        cityView.setText(caption, false)
        currentCity = 0
        currentRegion = 0
        currentCountry = 0
        when(type){
            LOCATION.CITY -> currentCity = id
            LOCATION.REGION -> currentRegion = id
            LOCATION.COUNTRY -> currentCountry = id
        }

        // Unchecks every radio button whose checkId differs from the picked id, leaving the tapped
        // button checked.
        for(i in 0 until citiesContainer.childCount){
            val view = citiesContainer.getChildAt(i)
            if(view is RightRadioButton && view.checkId != id){
                view.isChecked = false
            }
        }
    }

    /**
     * Ends editing; clearing focus runs the focus listener, which hides the search button and
     * choice list.
     */
    private fun searchButtonAction(query: String){
        cityView.clearFocus()
        Toolkit.hideKeyboard(cityView)
    }

    /**
     * Treats the keyboard search action like the search button and consumes it; any other action
     * returns false so default handling goes on.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if(actionId == EditorInfo.IME_ACTION_SEARCH){
            searchButtonAction(v?.text.toString())
            return true
        }
        return false
    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Each non-empty change queries searchCities and rebuilds the choice list on the UI thread,
     * countries first, then cities. Changes made while the field applies a completion are skipped,
     * and clearing the text leaves the current list in place.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if(cityView.isPerformingCompletion){
            return
        }
        if(!TextUtils.isEmpty(s)){
            ServicesController.searchCities(0,0, s.toString(),true) { countries, cities ->
                SpacesApp.runUI {
                    citiesContainer.removeAllViews()
                    countries.forEach { country ->
                        RightRadioButton(
                            context,
                            outerId = country.outerId,
                            drawable = country.getIconDrawable(),
                            title = country.name,
                            fade = true
                        ).apply {
                            setOnClick {
                                LocationClick(LOCATION.COUNTRY, country.outerId, country.name)
                            }
                        }.also {
                            citiesContainer.addView(it)
                        }
                    }

                    cities.forEach { city ->
                        RightRadioButton(
                            context,
                            outerId = city.outerId,
                            drawable = city.getIconDrawable(),
                            title = city.name, fade = true
                        ).apply {
                            // Shows the region name under the city name only when it is present.
                            if (!TextUtils.isEmpty(city.regionName)) {
                                setSubText(city.regionName)
                            }
                            setOnClick {
                                // The field caption adds the country after a comma, so city "A" in
                                // country "B" shows "A, B"; with no country name it shows only
                                // "A".
                                LocationClick(
                                    LOCATION.CITY,
                                    city.outerId,
                                    city.name + if (TextUtils.isEmpty(city.countryName)) "" else ", " + city.countryName
                                )
                            }
                        }.also {
                            citiesContainer.addView(it)
                        }
                    }
                    citiesContainer.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Stores the model's names as param keys and its values as ids, fills the field, then rebuilds
     * the list from scratch: the optional empty choice, then city offers, then country offers.
     */
    fun setModel(model: CitySelectorModel){
        caption.text = "${model.label}:"

        cityName = model.city?.name ?: ""
        currentCity = model.city?.value ?: 0
        regionName = model.region?.name ?: ""
        currentRegion = model.region?.value ?: 0
        countryName = model.country?.name ?: ""
        currentCountry = model.country?.value ?: 0

        // The field prefers the city caption and appends ", country" when a country caption
        // exists; with only a country caption it shows that; with neither, the field text is left
        // unchanged.
        if(!TextUtils.isEmpty(model.city?.caption)){
            cityView.setText("${model.city!!.caption}${if(!TextUtils.isEmpty(model.country?.caption)) ", ${model.country!!.caption}" else ""}", false)
        }else if(!TextUtils.isEmpty(model.country?.caption)){
            cityView.setText("${model.country!!.caption}", false)
        }
        citiesContainer.removeAllViews()
        if(!TextUtils.isEmpty(model.emptyText)){
            RightRadioButton(context, 0, null, model.emptyText).apply {
                // The empty choice starts checked only when no id is set at any level.
                isChecked = currentCity == 0 && currentRegion == 0 && currentCountry == 0
                setOnClick {
                    LocationClick(LOCATION.EMPTY, 0, model.emptyText)
                }
            }.also {
                citiesContainer.addView(it)
            }
        }

        model.city?.offers?.forEach { offer->
            RightRadioButton(context, offer.id, null, offer.getFullCaption()).apply {
                    isChecked = offer.id == currentCity
                    setOnClick {
                        LocationClick(LOCATION.CITY, offer.id, offer.getFullCaption() ?: "")
                    }
                }.also {
                    citiesContainer.addView(it)
                }
        }

        model.country?.offers?.forEach { offer->
            RightRadioButton(context, offer.id, null, offer.caption).apply {
                    // A country offer starts checked only when no city is set, so a stored city
                    // takes precedence over the country.
                    isChecked = offer.id == currentCountry && currentCity == 0
                    setOnClick {
                        LocationClick(LOCATION.COUNTRY, offer.id, offer.caption)
                    }
                }.also {
                    citiesContainer.addView(it)
                }
        }

        // When access settings exist they are shown and the search button is hidden; otherwise the
        // reverse.
        model.accessSettings?.let {
            accessSettingsView.setModel(it)
            accessSettingsView.visibility = View.VISIBLE
            searchButton.visibility = View.GONE
        }?:run{
            accessSettingsView.visibility = View.GONE
            searchButton.visibility = View.VISIBLE
        }
    }

    /**
     * Maps each name from setModel to its id as a string, for example countryName "c" with
     * currentCountry 7 gives "c" to "7". Equal names, such as all three being empty before
     * setModel, collapse to the last entry written, the city. Access settings params are added
     * only while that view is visible and can overwrite these keys.
     */
    fun getParams():Map<String, String?>{
        val result:MutableMap<String, String?> = mutableMapOf()
        result[countryName] = currentCountry.toString()
        result[regionName] = currentRegion.toString()
        result[cityName] = currentCity.toString()
        if(accessSettingsView.visibility == View.VISIBLE){
            result.putAll(accessSettingsView.getParams())
        }
        return result
    }
}
