/*
 * Shows a complaint dialog for one object. The object's type, id and reasons go into the fragment
 * arguments, and onCreateDialog reads them back into fields. createView then builds one radio
 * button per reason plus a free-text field. The Yes button sends the checked reason id and the
 * text through ComplainController: the file variant for file, picture, music and video types, the
 * plain variant for users. On success it shows a toast, runs onSuccess, hides the keyboard and
 * dismisses. onCreateDialog must fill reasons before createView runs.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.views.base.ButtonView

import java.util.ArrayList

class ComplainFragment: DialogFragment() {
    companion object {
        /**
         * Type, id, reasons and the optional list params go into the arguments Bundle, but
         * onSuccess is set only on the instance. When no activity is current, the fragment is
         * built but never shown.
         */
        @JvmStatic
        fun setupAndShow(type: Int, id: Int, reasons: ArrayList<ComplainController.Reason>, listParams: ApiParams?, onSuccess: (() -> Unit)? = null) {
            val args = Bundle().apply {
                putInt("id", id)
                putInt("type", type)
                putParcelableArrayList("reasons", reasons)
                if (listParams != null)
                    putParcelable("list_params", listParams)
            }

            val f = ComplainFragment().apply {
                arguments = args
                this.onSuccess = onSuccess
            }

            SpacesApp.instance.apply {
                if (currentActivity != null)
                    f.show(currentActivity!!.supportFragmentManager, ComplainFragment::class.java.name)
            }
        }
    }

    private var mReasonsView: RadioGroup? = null
    var mDescrView: EditText? = null
    /**
     * Filled from the arguments in onCreateDialog; createView dereferences it with !!, so it has
     * to be set by then.
     */
    private var reasons: List<ComplainController.Reason>? = null
    /**
     * Stays 0 until onCreateDialog reads the arguments. A missing key becomes -1 there, and -1
     * matches neither branch of the Yes handler, so the click then does nothing.
     */
    private var mObjectId: Int = 0
    private var mObjectType: Int = 0
    /**
     * Only the file route passes this on; it stays null when the caller gave none.
     */
    private var listParams: ApiParams? = null

    var onSuccess: (() -> Unit)? = null

    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.complain_view, null, false)
        mReasonsView = root.findViewById(R.id.reasons)
        // Each reason becomes a radio button whose view id is the reason id. checkedRadioButtonId
        // therefore yields the chosen reason id directly, or -1 when nothing is checked.
        for (reason in this.reasons!!) {
            val reasonButton = AppCompatRadioButton(inflater.context).apply {
                text = reason.label
                id = reason.id
                setPadding(0, Toolkit.dpToPx(3), 0, Toolkit.dpToPx(3))
                gravity = Gravity.CENTER_VERTICAL
                setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
                CompoundButtonCompat.setButtonTintList(this, ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
            }

            mReasonsView!!.addView(reasonButton)
        }

        mDescrView = root.findViewById(R.id.descr)
        root.findViewById<ButtonView>(R.id.yes_button).apply {
            setTextColor(R.color.button_view)

            setOnClickListener {
                // FILE, PICTURE, MUSIC and VIDEO take the file route with listParams, and USER
                // takes the plain route. Any other type, including -1, sends nothing and leaves
                // the dialog open.
                if (mObjectType in listOf(ObjectConst.TYPE.FILE, ObjectConst.TYPE.PICTURE, ObjectConst.TYPE.MUSIC, ObjectConst.TYPE.VIDEO) && mReasonsView != null && mDescrView != null)
                {
                    ComplainController.fileComplain(mObjectType, mObjectId, mReasonsView!!.checkedRadioButtonId, mDescrView!!.text.toString(), listParams, {
                        SpacesApp.instance.showToast(SpacesApp.s(R.string.complaint_accepted), Toast.LENGTH_SHORT)
                        mDescrView?.apply {
                            isCursorVisible = false
                        }
                        // The caller's callback runs before the keyboard is hidden and the dialog
                        // dismissed.
                        onSuccess?.invoke()
                        if (mDescrView != null)
                            Toolkit.hideKeyboard(mDescrView!!)

                        this@ComplainFragment.dismiss()
                    })
                } else if (mObjectType in listOf(ObjectConst.TYPE.USER))
                    // Same success steps as the file route, but this route takes no listParams.
                    ComplainController.complain(mObjectType, mObjectId, mReasonsView!!.checkedRadioButtonId, mDescrView!!.text.toString(), {
                        SpacesApp.instance.showToast(SpacesApp.s(R.string.complaint_accepted), Toast.LENGTH_SHORT)
                        mDescrView?.apply {
                            isCursorVisible = false
                        }
                        onSuccess?.invoke()
                        if (mDescrView != null)
                            Toolkit.hideKeyboard(mDescrView!!)

                        this@ComplainFragment.dismiss()
                    })
            }
        }

        root.findViewById<ButtonView>(R.id.no_button).apply {
            setTextColor(R.color.button_view_gray)

            setOnClickListener { this@ComplainFragment.dismiss() }
        }

        return root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        if (arguments == null)
            dismiss()

        // getInt falls back to -1 for a missing key. list_params is read only when present, so
        // otherwise listParams keeps null.
        reasons = requireArguments().getParcelableArrayList("reasons")

        mObjectType = requireArguments().getInt("type", -1)
        mObjectId = requireArguments().getInt("id", -1)
        if (requireArguments().containsKey("list_params")) {
            listParams = requireArguments().getParcelable("list_params")
        }
        val dlgBuilder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = LayoutInflater.from(activity)
        return dlgBuilder.setView(createView(inflater, savedInstanceState)).setTitle(R.string.complaint).create()
    }

    /**
     * The view references are dropped here. That is why the success callbacks reach mDescrView
     * through ?. and null checks: a reply can arrive after this.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mDescrView = null
        mReasonsView = null
    }
}
