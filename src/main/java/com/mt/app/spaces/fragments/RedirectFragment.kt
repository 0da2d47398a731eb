/*
 * Shows a bottom sheet that warns before the user leaves for another site. setupAndShow sends the
 * URL to IndexController.redirect, and its callback either shows a deny snackbar, opens the URL
 * directly, or shows this sheet with "url" and "url_for_show" arguments. The sheet dismisses
 * itself when either argument is missing or empty. Its go button opens the redirect URL with an
 * ACTION_VIEW intent and then dismisses. In landscape the sheet opens fully expanded.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.IndexController
import com.mt.app.spaces.views.base.ButtonView

class RedirectFragment : BottomSheetDialogFragment() {
    private var redirectUrl = ""
    private var urlForShow = ""

    override fun onStart() {
        super.onStart()
        // Only in landscape, the sheet skips its collapsed state and starts expanded, so it never
        // stops at its peek height.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val dialog = dialog
            if (dialog is BottomSheetDialog) {
                val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

                bottomSheet?.let {
                    BottomSheetBehavior.from(it).apply {
                        skipCollapsed = true
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments == null) {
            dismiss()
            return null
        }
        // getString with a default of "" treats a missing key the same as an empty value; either
        // one dismisses the sheet and returns no view.
        redirectUrl = requireArguments().getString("url", "")
        if (redirectUrl.isEmpty()) {
            dismiss()
            return null
        }
        urlForShow = requireArguments().getString("url_for_show", "")
        if (urlForShow.isEmpty()) {
            dismiss()
            return null
        }
        return createView(inflater)
    }

    fun createView(inflater: LayoutInflater): View {
        val v = inflater.inflate(R.layout.redirect_fragment, null, false)
        // Both notices are HTML string resources formatted with a color given as a string and the
        // URL that is shown, so the URL is displayed in that color.
        v.findViewById<TextView>(R.id.going_attention).text = HtmlCompat.fromHtml(SpacesApp.s(R.string.going_to_another_site, Toolkit.colorIntToString(SpacesApp.c(R.color.link)), urlForShow), HtmlCompat.FROM_HTML_MODE_LEGACY)
        (v.findViewById<ButtonView>(R.id.go_button)).also {
            it.setTextColor(R.color.button_view)
            it.setOnClickListener {
                // Opens the real redirect URL, not the one that is displayed.
                openExternalURL(activity, redirectUrl)
                dismiss()
            }
        }
        v.findViewById<TextView>(R.id.danger_attention).text = HtmlCompat.fromHtml(SpacesApp.s(R.string.another_site_attention, Toolkit.colorIntToString(SpacesApp.c(R.color.cancel)), urlForShow), HtmlCompat.FROM_HTML_MODE_LEGACY)
        return v
    }

    companion object {
        /**
         * A null context does nothing. Failures from parsing or from starting the activity, for
         * example when no app can handle the intent, are logged instead of thrown.
         */
        private fun openExternalURL(activity: Context?, url: String) {
            try {
                val u = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, u)
                activity?.startActivity(intent)
            } catch (ex: Exception) {
                Log.e("ERROR", "CANT OPEN URI $ex")
            }
        }

        fun setupAndShow(url: String) {
            // An empty URL returns before any redirect request is made.
            if (TextUtils.isEmpty(url)) return
            // The callback acts only when there is a current activity; otherwise its result is
            // dropped.
            IndexController.redirect(url) { redirectUrl, urlForShow, openExternally, tempDeny, denied ->
                SpacesApp.instance.currentActivity?.let { activity ->
                    when {
                        // The denied flag is checked first, so a denied URL never opens, even when
                        // openExternally is also set. tempDeny only chooses which message is
                        // shown.
                        denied -> {
                            when {
                                tempDeny -> activity.showSnackBar(SpacesApp.s(R.string.temp_deny_another_site, urlForShow), Snackbar.LENGTH_SHORT)
                                else -> activity.showSnackBar(SpacesApp.s(R.string.deny_another_site, urlForShow), Snackbar.LENGTH_SHORT)
                            }
                        }
                        openExternally -> openExternalURL(activity, redirectUrl)
                        else -> RedirectFragment().apply {
                            // These keys must match the keys that onCreateView reads.
                            val b = Bundle()
                            b.putString("url", redirectUrl)
                            b.putString("url_for_show", urlForShow)
                            arguments = b
                        }.show(activity.supportFragmentManager, RedirectFragment::class.java.name)
                    }
                }
            }
        }
    }
}
