/*
 * Asks for a URL in a dialog and passes it back as a fragment result. The fragment watches its own
 * text field: every change re-checks the whole text with URLUtil.isValidUrl. The load button is
 * enabled, and the error border cleared, only while that check passes. Pressing load posts the
 * text under URL_LOAD with key "url" and dismisses; a listener registered for that key receives
 * it.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.views.ErrorBorderEditText
import com.mt.app.spaces.views.base.ButtonView

class LoadURLFragment : DialogFragment(), TextWatcher {
    companion object {
        /**
         * Request key shared with the listener for this result; the bundle carries the text under
         * "url".
         */
        const val URL_LOAD = "URL load"

        @JvmStatic
        fun setupAndShow() {
            val f = LoadURLFragment().apply {
                arguments = Bundle()
            }

            // currentActivity is dereferenced with !!, so an activity has to be current when this
            // is called.
            f.show(SpacesApp.instance.currentActivity!!.supportFragmentManager, LoadURLFragment::class.java.name)
        }
    }
    private var loadButton: ButtonView? = null
    private var customView: View? = null
    private var urlView: ErrorBorderEditText? = null

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val url = urlView?.text?.toString() ?: ""
        if (URLUtil.isValidUrl(url)) {
            loadButton?.isEnabled = true
            urlView?.hasError = false
        } else {
            loadButton?.isEnabled = false
            urlView?.hasError = true
        }
    }

    override fun afterTextChanged(s: Editable) { }

    fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.load_url_fragment, null, false).apply {
            urlView = findViewById<ErrorBorderEditText>(R.id.url_for_load).apply {
                addTextChangedListener(this@LoadURLFragment)
            }

            // Starts disabled so an empty field cannot be sent; only onTextChanged turns it on.
            loadButton = findViewById<ButtonView>(R.id.load).apply {
                setTextColorUno(R.color.colorWhite)
                isEnabled = false
                makeThinner()

                setOnClickListener {
                    val url = urlView?.text?.toString() ?: ""

                    val bundle = Bundle().apply {
                        putString("url", url)
                    }

                    // The result is posted before dismiss. The text goes out as typed, since the
                    // watcher has already checked it.
                    setFragmentResult(URL_LOAD, bundle)
                    dismiss()
                }
            }
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        val inflater = LayoutInflater.from(activity)
        customView = createView(inflater)

        return AlertDialog.Builder(
            requireActivity(),
            R.style.Theme_Spaces_Dialog
        )
            .setTitle(SpacesApp.s(R.string.load_by_link))
            .setView( customView )
            .create()

    }
}
