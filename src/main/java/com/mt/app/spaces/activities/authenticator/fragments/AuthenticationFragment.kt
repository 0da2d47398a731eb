/*
 * Login form that keeps its login and password in mLogin and mPassword across view recreation,
 * seeded from the fragment arguments. Other code drives it through setLogin, setPassword,
 * setRegText and processRetrievedCredential. Each of these stores the value and posts the view
 * change to the UI thread, so a value set before onCreateView still shows. submit posts
 * session/login behind a progress dialog and the mSending guard. Success goes to onLogin, which
 * fills the AuthenticatorActivity's account result, signs the account, copies the cookie if asked
 * and starts MainActivity.
 */
package com.mt.app.spaces.activities.authenticator.fragments

import android.accounts.AccountManager
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

/**
 * The login tab: nick or email and password (session/login). On success the user becomes the
 * app's account (AppAccountManager.signAccount, which also closes the login screen) and the site
 * opens, on the page the login screen was asked for (finishBundle) or the main page. A wrong
 * login shows the server's message under the form. "Forgot" opens the nick and password restore.
 */
class AuthenticationFragment : Fragment() {
    private var mLoginView: EditText? = null
    private var mPasswordView: EditText? = null
    private var mErrorView: TextView? = null
    private var mRegText: TextView? = null
    private var mSubmit: View? = null

    private var mLogin: String? = null
    private var mPassword: String? = null
    /**
     * Set only by setPassword and read only in onLogin.
     */
    private var mNeedCookie = false
    /**
     * Kept so that text arriving before onCreateView is shown once the view exists.
     */
    private var mPendingRegText: String? = null
    /**
     * True while a login request is out; a second submit returns without sending.
     */
    private var mSending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments fill only fields that are still null, so a value given through setLogin or
        // setPassword before onCreate wins.
        if (mLogin == null) mLogin = arguments?.getString(AuthenticatorActivity.ARG_ACCOUNT_NAME)
        if (mPassword == null) mPassword = arguments?.getString(AuthenticatorActivity.ARG_ACCOUNT_PASSWORD)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_authentication, container, false)
        mLoginView = view.findViewById<EditText>(R.id.login).also { it.setText(mLogin ?: "") }
        mPasswordView = view.findViewById<EditText>(R.id.password).also {
            it.setText(mPassword ?: "")
            // IME Done or Go, or a hardware Enter key-down, submits the form; returning true
            // consumes the event.
            it.setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                    submit()
                    true
                } else false
            }
        }
        mErrorView = view.findViewById(R.id.error)
        mRegText = view.findViewById(R.id.reg_text)
        mPendingRegText?.let { showRegText(it) }
        mSubmit = view.findViewById<View>(R.id.submit).also { it.setOnClickListener { submit() } }
        // Does nothing when the host is not an AuthenticatorActivity or its restoreNick is null.
        view.findViewById<View>(R.id.restore).setOnClickListener {
            (activity as? AuthenticatorActivity)?.restoreNick?.launch(Unit)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The typed text is saved before the views are dropped, so the next onCreateView refills
        // it.
        mLogin = mLoginView?.text?.toString()
        mPassword = mPasswordView?.text?.toString()
        mLoginView = null
        mPasswordView = null
        mErrorView = null
        mRegText = null
        mSubmit = null
    }

    fun setLogin(login: String?) {
        mLogin = login
        SpacesApp.runUI { mLoginView?.setText(login ?: "") }
    }

    /**
     * submitNow sends the form at once; needCookie puts the new session into the WebView too
     * (the registration already opened one there).
     */
    fun setPassword(password: String?, submitNow: Boolean, needCookie: Boolean) {
        mPassword = password
        mNeedCookie = needCookie
        SpacesApp.runUI {
            mPasswordView?.setText(password ?: "")
            // submit runs after setText in the same UI task, so it reads the password just set.
            if (submitNow) submit()
        }
    }

    /** A saved password picked in the system's credential picker. */
    fun processRetrievedCredential(id: String, password: String) {
        setLogin(id)
        // A picked credential is sent at once, without copying the cookie to the WebView.
        setPassword(password, true, false)
    }

    fun clearPasswordFocus() {
        mPasswordView?.let {
            it.clearFocus()
            Toolkit.hideKeyboard(it)
        }
    }

    /** The text the site gives for this way in (common/getRegText or getActText). */
    fun setRegText(text: String) {
        mPendingRegText = text
        SpacesApp.runUI { showRegText(text) }
    }

    private fun showRegText(text: String) {
        mRegText?.let {
            it.text = text
            it.visibility = View.VISIBLE
        }
    }

    /** Drops the stored account before another one logs in (after a registration). */
    fun removeAccount() {
        // clearAccount(false) is called only while an account is signed in.
        if (AppAccountManager.getInstance().isAuth) AppAccountManager.getInstance().clearAccount(false)
    }

    fun submit() {
        // The view text wins over the stored field. The login is trimmed but the password is not,
        // so " nick " is sent as "nick".
        val login = (mLoginView?.text?.toString() ?: mLogin ?: "").trim()
        val password = mPasswordView?.text?.toString() ?: mPassword ?: ""
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            showError(SpacesApp.s(R.string.enter_login_and_password))
            return
        }
        // The empty check comes before this guard, so a missing field shows its error even while a
        // request is out.
        if (mSending) return
        mSending = true
        showError(null)
        // Enabled again only on failure; after a success it stays disabled.
        mSubmit?.isEnabled = false
        Toolkit.showProgressDialog(R.string.loading)

        val params = ApiParams()
        params.put("login", login)
        params.put("password", password)
        ApiQuery.post(ApiQuery.getAction("api/session"), "login", params)
            .onSuccess { _, response ->
                Toolkit.hideProgressDialog()
                mSending = false
                onLogin(response, password)
            }
            .onFailure { _, response ->
                Toolkit.hideProgressDialog()
                mSending = false
                SpacesApp.runUI {
                    mSubmit?.isEnabled = true
                    // A null response means the site gave no answer, so site_not_avail is shown
                    // instead of a server code.
                    showError(if (response != null) ApiQuery.getCodeString(response) else SpacesApp.s(R.string.site_not_avail))
                }
            }
            .execute()
    }

    private fun onLogin(response: JSONObject, password: String) {
        // The user data is read from "attributes" when present, otherwise from the top level of
        // the response.
        val attrs = response.optJSONObject("attributes") ?: response
        val name = attrs.optString("name")
        val host = activity as? AuthenticatorActivity
        // The account name and a type equal to the app's package name are handed back to the
        // AccountManager caller.
        host?.setAccountAuthenticatorResult(Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, SpacesApp.getInstance().packageName)
        })
        AppAccountManager.signAccount(name, password, attrs, true)
        if (mNeedCookie) AppAccountManager.getInstance().addAuthCookieToStore()
        SpacesApp.runUI {
            // When the fragment is no longer in an AuthenticatorActivity, MainActivity starts from
            // the app context without a finish bundle.
            val context = host ?: SpacesApp.getInstance()
            MainActivity.startMainActivity(context, host?.finishBundle)
        }
    }

    private fun showError(text: String?) {
        mErrorView?.let {
            it.text = text ?: ""
            // Null or empty text hides the error line.
            it.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
        }
    }
}
