package com.mt.app.spaces.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity

/**
 * Asks for the last digits of the number that calls phone, over the screen's content like
 * GlobalCaptchaView. The support link opens ticketsURL.
 */
class LastDigitsView(context: Context, phone: String, ticketsURL: String) : RelativeLayout(context) {
    private val digitsForm: EditText
    val button: Button

    val lastDigits: String
        get() = digitsForm.text.toString()

    init {
        LayoutInflater.from(context).inflate(R.layout.last_digits_view, this, true)
        findViewById<TextView>(R.id.phone).text = SpacesApp.s(R.string.last_digits_of_call, phone)
        digitsForm = findViewById(R.id.last_digits)
        button = findViewById(R.id.enter_button)
        findViewById<TextView>(R.id.tickets).setOnClickListener { view ->
            MainActivity.redirectOnClick(view, ticketsURL)
        }
        // Taps on the cover must not reach the screen under it.
        isClickable = true
    }
}
