/*
 * Shows a suggested-city prompt with a selector supplied by the model, a confirm button and a
 * round close button. Confirming sends the selector's current city to AnketaController.cityEdit,
 * closing calls closeAllegedCity, and either callback hides the whole view through
 * SpacesApp.runUI.
 */
package com.mt.app.spaces.views.user

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.models.user.AllegedCityModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CitySelectorView
import com.mt.app.spaces.views.base.ButtonView

class AllegedCityView(context: Context) : FrameLayout(context) {
    val selectorContainer: LinearLayout
    val chooseCity: ButtonView
    val removeButton: ButtonView
    init {
        LayoutInflater.from(context).inflate(R.layout.alleged_city_view, this, true)
        this.selectorContainer = findViewById(R.id.selector_container)
        chooseCity = findViewById(R.id.choose_city)
        chooseCity.setTextColor(R.color.button_view)
        chooseCity.setOnClickListener {
            // If setModel added no selector, or the first child is not a CitySelectorView, the
            // safe cast makes the click do nothing.
            if (selectorContainer.childCount != 0) {
                (selectorContainer.getChildAt(0) as? CitySelectorView)?.let { citySelectorView ->
                    AnketaController.cityEdit(citySelectorView.currentCity) {
                        SpacesApp.runUI {
                            visibility = GONE
                        }
                    }
                }
            }
        }
        removeButton = findViewById(R.id.remove)
        removeButton.apply {
            makeThinner()
            background = SpacDrawableUtils.getCircleBackground(R.color.lenta_remove_circle_background)
            setTextColor(R.color.white_to_black)
            setOnClickListener {
                AnketaController.closeAllegedCity() {
                    SpacesApp.runUI {
                        this@AllegedCityView.visibility = GONE
                    }
                }
            }
        }
    }

    fun setModel(model: AllegedCityModel) {
        with(selectorContainer) {
            // Clearing first keeps at most one selector, which the confirm handler reads at index
            // 0; a null selector leaves the container empty.
            removeAllViews()
            model.selector?.let {
                addView(it.display(context))
            }
        }
    }
}
