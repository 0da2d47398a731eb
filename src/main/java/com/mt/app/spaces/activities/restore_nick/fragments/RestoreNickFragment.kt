/*
 * Runs a three-stage form behind a single button. mStage picks the visible input, the message and
 * the button label in showStage, and next() does the current stage's work. The contact, type and
 * message from the server are kept for later stages and saved with the stage, so a recreated view
 * resumes where it was. Server callbacks go through SpacesApp.runUI before touching views, and the
 * views are nulled in onDestroyView, so every update is a safe call.
 */
package com.mt.app.spaces.activities.restore_nick.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.RegController

/**
 * Restores a forgotten nick or password in three steps: the email or phone of the account
 * (reg/restore_request finds the account and tells how the code goes), sending the code
 * (restore_request with the type and Submit), and the code itself (reg/restore_confirm), which
 * gives the nick and a new password. Those go back to the login screen (RESULT_OK with
 * ACCOUNT_NAME and ACCOUNT_PASS), which logs in and opens the password settings. Back returns to
 * the step before.
 */
class RestoreNickFragment : Fragment() {
    private var mMessage: TextView? = null
    private var mError: TextView? = null
    private var mContactView: EditText? = null
    private var mCodeView: EditText? = null
    private var mNext: Button? = null

    /**
     * Ranges over STAGE_CONTACT..STAGE_CODE (0..2); OnBackPressed relies on the stages being
     * consecutive.
     */
    private var mStage = STAGE_CONTACT
    private var mContact = ""
    /**
     * The delivery type from the first restore answer; the send stage passes it back.
     */
    private var mType = ""
    /**
     * Server text shown on the send and code stages; stage 0 shows a fixed prompt instead.
     */
    private var mMessageText: CharSequence = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_restore_nick, container, false)
        mMessage = view.findViewById(R.id.message)
        mError = view.findViewById(R.id.error)
        mContactView = view.findViewById(R.id.contact)
        mCodeView = view.findViewById(R.id.code)
        mNext = view.findViewById<Button>(R.id.next).also { it.setOnClickListener { next() } }
        // Restored after the views are found so that showStage applies the old stage to the new
        // views.
        savedInstanceState?.let {
            mStage = it.getInt(KEY_STAGE, STAGE_CONTACT)
            mContact = it.getString(KEY_CONTACT) ?: ""
            mType = it.getString(KEY_TYPE) ?: ""
            mMessageText = it.getCharSequence(KEY_MESSAGE) ?: ""
        }
        showStage(mStage)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_STAGE, mStage)
        outState.putString(KEY_CONTACT, mContact)
        outState.putString(KEY_TYPE, mType)
        outState.putCharSequence(KEY_MESSAGE, mMessageText)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mMessage = null
        mError = null
        mContactView = null
        mCodeView = null
        mNext = null
    }

    private fun showStage(stage: Int) {
        mStage = stage
        // Every stage change clears the previous error.
        showError(null)
        mContactView?.visibility = if (stage == STAGE_CONTACT) View.VISIBLE else View.GONE
        mCodeView?.visibility = if (stage == STAGE_CODE) View.VISIBLE else View.GONE
        mMessage?.text = when (stage) {
            STAGE_CONTACT -> SpacesApp.s(R.string.restore_enter_contact)
            else -> mMessageText
        }
        mNext?.setText(when (stage) {
            STAGE_SEND -> R.string.restore_send_code
            STAGE_CODE -> R.string.restore_confirm
            else -> R.string.next
        })
    }

    private fun next() {
        when (mStage) {
            STAGE_CONTACT -> {
                // Trimmed, so a contact of only spaces counts as empty and shows the prompt as an
                // error.
                val contact = mContactView?.text?.toString()?.trim() ?: ""
                if (TextUtils.isEmpty(contact)) {
                    showError(SpacesApp.s(R.string.restore_enter_contact))
                    return
                }
                mContact = contact
                // A null type asks the server to find the account; a non-empty found contact
                // replaces the typed one for the later calls.
                RegController.restore(contact, null, { type, _, foundContact, msg, _ ->
                    mType = type
                    if (foundContact.isNotEmpty()) mContact = foundContact
                    mMessageText = msg
                    SpacesApp.runUI { showStage(STAGE_SEND) }
                }, { _, error -> SpacesApp.runUI { showError(error) } })
            }
            // The same call with the stored type sends the code; an empty message keeps the text
            // from the first step.
            STAGE_SEND -> RegController.restore(mContact, mType, { _, _, _, msg, _ ->
                if (msg.isNotEmpty()) mMessageText = msg
                SpacesApp.runUI { showStage(STAGE_CODE) }
            }, { _, error -> SpacesApp.runUI { showError(error) } })
            STAGE_CODE -> confirm()
        }
    }

    private fun confirm() {
        val code = mCodeView?.text?.toString()?.trim() ?: ""
        if (TextUtils.isEmpty(code)) {
            showError(SpacesApp.s(R.string.restore_enter_code))
            return
        }
        val params = ApiParams()
        params.put("contact", mContact)
        params.put("code", code)
        params.put("CK", SpacesApp.instance.ck)
        // The dialog is hidden in both branches before any other work.
        Toolkit.showProgressDialog(R.string.loading)
        ApiQuery.post(ApiQuery.getAction("api/reg"), "restore_confirm", params)
            .onSuccess { _, response ->
                Toolkit.hideProgressDialog()
                val result = Intent()
                // optString gives an empty string when the key is missing, so the login screen may
                // get empty values.
                result.putExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME, response.optString("name"))
                result.putExtra(AuthenticatorActivity.ARG_ACCOUNT_PASSWORD, response.optString("password"))
                SpacesApp.runUI {
                    activity?.setResult(Activity.RESULT_OK, result)
                    activity?.finish()
                }
            }
            .onFailure { _, response ->
                Toolkit.hideProgressDialog()
                // A null response means no answer came back, so the generic unavailable message is
                // shown; otherwise the server's code is turned into text.
                SpacesApp.runUI { showError(if (response != null) ApiQuery.getCodeString(response) else SpacesApp.s(R.string.site_not_avail)) }
            }
            .execute()
    }

    private fun showError(text: String?) {
        mError?.let {
            // A null or empty text hides the error view.
            it.text = text ?: ""
            it.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
        }
    }

    /**
     * True when back only went one step back inside the form.
     */
    fun OnBackPressed(): Boolean {
        // At the first stage the caller handles back. From STAGE_CODE it returns to STAGE_SEND
        // with mContact and mType kept, so the code can be resent without entering the contact
        // again.
        if (mStage == STAGE_CONTACT) return false
        showStage(mStage - 1)
        return true
    }

    companion object {
        private const val STAGE_CONTACT = 0
        private const val STAGE_SEND = 1
        private const val STAGE_CODE = 2
        private const val KEY_STAGE = "restore_stage"
        private const val KEY_CONTACT = "restore_contact"
        private const val KEY_TYPE = "restore_type"
        private const val KEY_MESSAGE = "restore_message"
    }
}
