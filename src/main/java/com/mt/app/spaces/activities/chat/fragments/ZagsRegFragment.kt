/*
 * Shows a dialog where the current user sees their own name under a caption chosen by isMale and
 * enters the other person's nick. The send button passes a non-empty nick to ZagsController.reg
 * and dismisses the dialog when reg calls back. setupAndShow shows the dialog on the current
 * activity. View fields are cleared in onDestroyView.
 */
package com.mt.app.spaces.activities.chat.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.chat.controllers.ZagsController
import com.mt.app.spaces.views.base.ButtonView

class ZagsRegFragment : DialogFragment() {

    private var yourCaption: TextView? = null
    private var yourName: TextView? = null
    private var otherCaption: TextView? = null
    private var otherName: EditText? = null
    private var sendButton: ButtonView? = null

    fun createView(inflater: LayoutInflater): View {
        val v = inflater.inflate(R.layout.zags_reg_fragment, null, false)

        yourCaption = v.findViewById(R.id.your_caption)
        // A missing user or a false isMale gives the bride caption; the other caption below takes
        // the opposite one.
        if (SpacesApp.instance.user?.isMale == true) {
            yourCaption?.text = SpacesApp.s(R.string.groom_is)
        } else {
            yourCaption?.text = SpacesApp.s(R.string.bride_is)
        }
        (v.findViewById(R.id.your_name) as TextView?).let {
            yourName = it
            yourName?.text = SpacesApp.instance.user?.name
        }
        otherCaption = v.findViewById(R.id.other_caption)
        if (SpacesApp.instance.user?.isMale == true) {
            otherCaption?.text = SpacesApp.s(R.string.bride_is)
        } else {
            otherCaption?.text = SpacesApp.s(R.string.groom_is)
        }

        otherName = v.findViewById(R.id.other_name)

        (v.findViewById(R.id.send_button) as ButtonView).let {
            it.setTextColor(R.color.button_view)
            it.setOnClickListener {
                // Only empty text is refused, so a nick made only of spaces is still sent.
                val nick = otherName?.text?.toString() ?: ""
                if (!TextUtils.isEmpty(nick)) {
                    ZagsController.reg(nick) {
                        dismiss()
                    }
                }
            }
            sendButton = it
        }

        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // The base dialog is discarded; the returned one is built from this themed AlertDialog
        // builder.
        super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                .setTitle(R.string.statement)

        val inflater = LayoutInflater.from(activity)
        builder.setView(createView(inflater))

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        yourCaption = null
        yourName = null
        otherCaption = null
        otherName = null
        sendButton = null
    }

    companion object {
        @JvmStatic
        fun setupAndShow() {
            // Nothing is shown when there is no current activity; the class name is used as the
            // fragment tag.
            SpacesApp.instance.currentActivity?.run {
                ZagsRegFragment().show(supportFragmentManager, ZagsRegFragment::class.java.name)
            }
        }
    }
}
