/*
 * Hosts the login and registration screens as pages of a swipeable pager and reports the outcome
 * to the AccountManager request that launched it, if there was one. onCreate reads the intent
 * extras, may ask the server whether a stored session is still valid, fetches banner text and
 * OAuth provider links, and may offer saved passwords through the Credential Manager. The
 * fragments call back through setAccountAuthenticatorResult, onRegistrationResult,
 * registerSMSReceiver and restoreNick. finish() then turns the stored result bundle into onResult,
 * or into onError when none was set. Registration, credential and SMS results move the pager
 * through setCurrentTab, and sActivity gives weak static access to the latest created instance.
 */
package com.mt.app.spaces.activities

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.authenticator.fragments.AuthenticationFragment
import com.mt.app.spaces.activities.authenticator.fragments.RegistrationFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.RestrictedOnGlobalLayoutListener
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.OAuthConst
import com.mt.app.spaces.result_contracts.RestoreNickResultContract
import com.mt.app.spaces.views.SpacViewPager
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Authenticator activity.
 */
class AuthenticatorActivity : AppActivity(), View.OnClickListener {
    /**
     * Holds the last position the adapter built a page for. It stands in for the current page only
     * when mPager is null.
     */
    private var currentFragmentIndex = 0
    /**
     * Comes from the AccountManager intent extra and is null when the screen was opened directly.
     * finish() sets it back to null after reporting, so a second finish() reports nothing more.
     */
    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    /**
     * Reported through onResult by finish(). If it is still null at that point, the request is
     * reported as canceled.
     */
    private var accountAuthenticatorResultBundle: Bundle? = null

    /**
     * Created at the end of onCreate. It is registered only by registerSMSReceiver, and
     * isSmsRegistred records that so onDestroy unregisters it only when needed.
     */
    private lateinit var smsListener: SmsListener

    private var authenticationFragment: AuthenticationFragment? = null
    private var registrationFragment: RegistrationFragment? = null

    private var mSpecialSiteLink: String? = null

    private var mWithoutLoginButton: ImageButton? = null

    private var authTabs: TabLayout? = null

    /**
     * Pager positions. SAVE shares position 0 with AUTHENTICATOR because in autoreg mode the only
     * page is the registration fragment, shown under the save title.
     */
    object FRAGMENT_INDEX {
        const val AUTHENTICATOR = 0
        const val SAVE = 0
        const val REGISTRATION = 1
    }

    companion object {
        const val ARG_ACCOUNT_NAME = "ACCOUNT_NAME"
        const val ARG_ACCOUNT_PASSWORD = "ACCOUNT_PASS"
        const val ARG_AUTH_TYPE = "AUTH_TYPE"
        const val REQUEST_SAVE_SL = 3
        const val REQUEST_RESOLVE_SL = 2
        const val ARG_SPECIAL_SITE_LINK = "SPECIAL_SITE_LINK"

        /**
         * Set at the end of onCreate. It is a weak reference, so it does not keep a destroyed
         * activity alive; get() returns null once the activity is collected.
         */
        @SuppressLint("StaticFieldLeak")
        var sActivity: WeakReference<AuthenticatorActivity>? = null
        /**
         * Filled by the getOAuthLinks request and keyed by the provider ids in
         * OAuthConst.PROVIDER_TO_LINK_NAME. It lives in the companion object, so it is shared by
         * all instances, and a later response overwrites entries with the same key.
         */
        val mProvidersLinks: MutableMap<Int, String> = HashMap()
    }

    private var authType: String? = null

    /**
     * Opens the main screen without signing in. It uses the special link from the intent when one
     * was given, and the default domain otherwise.
     */
    private fun _withoutLogin() {
        val url = mSpecialSiteLink ?: Const.domain
        SpacesApp.instance.startMainWithURL(url, true)
    }

    private var credentialsNeed = true
    private lateinit var credentialManager: CredentialManager
    /**
     * Asks the Credential Manager for a saved password only. The coroutine runs in lifecycleScope,
     * so it is cancelled with the activity. A returned credential goes to handleSignIn, and any
     * GetCredentialException ends the attempt with no visible effect.
     */
    private fun credentialRequest() {
        val passwordOption = GetPasswordOption()
        val getCredRequest = GetCredentialRequest(
            listOf(passwordOption)
        )

        lifecycleScope.launch {
            try {
                val result = credentialManager.getCredential(
                    request = getCredRequest,
                    context = this@AuthenticatorActivity
                )
                handleSignIn(result)

            } catch (e: GetCredentialException) {
                e.toString()
            }
        }
    }

    var mPager: SpacViewPager? = null
    private var isSmsRegistred = false

    /**
     * Set just before a login or restore should open the main screen at a given URL. The session
     * check and restoreNick fill it with RESTORE_INTENT plus the target URL.
     */
    var finishBundle: Bundle? = null

    /**
     * Closes this screen when the package-specific FINISH_AUTH broadcast arrives. onCreate
     * registers it as not exported and with a required permission, and onDestroy unregisters it.
     */
    private val authReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SpacesApp.instance.packageName + ".FINISH_AUTH" == intent.action) {
                finish()
            }
        }
    }

    fun setCredentialsNeed(credentialsNeed: Boolean) {
        this.credentialsNeed = credentialsNeed
    }

    /**
     * The result that finish() reports to AccountManager (set by the login on success).
     */
    fun setAccountAuthenticatorResult(result: Bundle?) {
        accountAuthenticatorResultBundle = result
    }

    /**
     * Reports to AccountManager once, before closing. For example, a login that called
     * setAccountAuthenticatorResult(bundle) leads to onResult(bundle), while pressing back with no
     * result leads to onError(ERROR_CODE_CANCELED, "canceled").
     */
    override fun finish() {
        if (null != accountAuthenticatorResponse) {
            if (null != accountAuthenticatorResultBundle) {
                accountAuthenticatorResponse?.onResult(accountAuthenticatorResultBundle)
            } else {
                accountAuthenticatorResponse?.onError(
                    AccountManager.ERROR_CODE_CANCELED,
                    "canceled"
                )
            }
            accountAuthenticatorResponse = null
        }
        super.finish()
    }

    /**
     * Only a PasswordCredential is acted on; any other credential type is ignored. The id and
     * password go to the login fragment, and the pager moves to position 0.
     */
    fun handleSignIn(result: GetCredentialResponse) {
        when (result.credential) {
            is PasswordCredential -> {
                val id = (result.credential as PasswordCredential).id
                val password = (result.credential as PasswordCredential).password
                authenticationFragment?.processRetrievedCredential(id, password)
                setCurrentTab(FRAGMENT_INDEX.SAVE)
            }
        }
    }

    /**
     * Lets the registration fragment consume the back press first, when the registration page is
     * shown or in autoreg mode at position 0 (its only page). Its OnBackPressed returning true
     * stops the default handling. Like onCreate, this expects user to be non-null whenever
     * isAuth() is true.
     */
    override fun onBackPressed() {
        val autoreg = AppAccountManager.instance.isAuth()&&SpacesApp.instance.user!!.isAutoreg

        val index = mPager?.currentItem ?: currentFragmentIndex
        if (index == FRAGMENT_INDEX.REGISTRATION || autoreg&&index == FRAGMENT_INDEX.SAVE) {
            registrationFragment?.let {
                if (it.OnBackPressed())
                    return
            }
        }
        super.onBackPressed()
    }

    /**
     * Any click, including on the root view, clears credentialsNeed. A tap on the root content
     * while position 0 is shown takes focus away from the password field.
     */
    override fun onClick(v: View) {
        credentialsNeed = false
        when (v.id) {
            R.id.without_login -> _withoutLogin()
            android.R.id.content -> {
                if ((mPager?.currentItem ?: currentFragmentIndex) == FRAGMENT_INDEX.SAVE) {
                    authenticationFragment?.apply { clearPasswordFocus() }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        isNeedSideMenu = false

        super.onCreate(savedInstanceState)

        // autoreg means the user is signed in with an auto-registered account, and
        // simpleRegistration means signed in with a regular one. When the user is signed out, both
        // are false.
        val autoreg = AppAccountManager.instance.isAuth()&&SpacesApp.instance.user!!.isAutoreg
        val simpleRegistration = AppAccountManager.instance.isAuth()&&!SpacesApp.instance.user!!.isAutoreg

        // Checks whether a regular session is still valid. On success, the main screen opens at
        // the domain with RESTORE_INTENT and this screen closes. On auth-required or
        // session-not-found errors, the account is cleared and saved passwords are offered. Other
        // failures change nothing.
        if (simpleRegistration) {
            ApiQuery.post(
                ApiQuery.getAction("api/session"),
                "check",
                ApiParams()
            )
                .onSuccess { _, response ->
                    if (response.getInt("code") == ApiConst.API_CODE.COMMON.SUCCESS) {
                        val b = Bundle()
                        b.putInt("type", MainActivity.RESTORE_INTENT)
                        b.putString("url", Const.domain)
                        finishBundle = b
                        MainActivity.startMainActivity(this, finishBundle)
                        finish()
                    }
                }
                .onFailure { _, response ->
                    if (null != response) {
                        val code = response.getInt("code")
                        if (code == ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED || code == ApiConst.API_CODE.AUTH.ERR_SESSION_NOT_FOUND) {
                            AppAccountManager.instance.clearAccount(true)
                            credentialRequest()
                        }
                    }
                }
                .execute()
        }

        credentialManager = CredentialManager.create(this)

        val filter = IntentFilter(SpacesApp.instance.packageName + ".FINISH_AUTH")
        registerReceiver(
            authReceiver,
            filter,
            "com.mtgroup.app.spcs.permission.ACCESS_DATA",
            null,
            Context.RECEIVER_NOT_EXPORTED
        )
        // This extra is present when AccountManager started the screen. onRequestContinued tells
        // the caller that the request is now being handled through this UI.
        accountAuthenticatorResponse = intent.getParcelableExtra(
            AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE
        )

        accountAuthenticatorResponse?.also {
            it.onRequestContinued()
        }

        setContentView(R.layout.fragment_login)

        // The login fragment receives the account name and password extras as they are, and each
        // may be null.
        authenticationFragment = AuthenticationFragment().also {
            val args = Bundle()
            args.putString(
                ARG_ACCOUNT_NAME,
                intent.getStringExtra(ARG_ACCOUNT_NAME)
            )
            args.putString(
                ARG_ACCOUNT_PASSWORD,
                intent.getStringExtra(ARG_ACCOUNT_PASSWORD)
            )
            it.arguments = args
        }
        mSpecialSiteLink = intent.getStringExtra(ARG_SPECIAL_SITE_LINK)

        // True only when both account extras are absent. This value, together with the session
        // state, decides at the end of onCreate whether saved passwords are offered.
        val noAccountExtras = intent.getStringExtra(ARG_ACCOUNT_NAME) == null && intent.getStringExtra(
            ARG_ACCOUNT_PASSWORD
        ) == null

        registrationFragment = RegistrationFragment()
        // The "authback" or "actback" flag chooses which text to fetch, with "authback" taking
        // precedence. The same text goes to both fragments. A response without "text", or a failed
        // request, leaves both fragments unchanged.
        if (intent.hasExtra("authback")) {
            ApiQuery.post(
                ApiQuery.getAction("api/common"),
                "getRegText",
                ApiParams()
            )
                .onSuccess { _, response ->
                    if (response.has("text")) {
                        val text = response.getString("text")
                        authenticationFragment?.setRegText(text)
                        registrationFragment?.setRegText(text)
                    }
                }
                .onFailure { _, _ -> }
                .execute()
        } else if (intent.hasExtra("actback")) {
            ApiQuery.post(
                ApiQuery.getAction("api/common"),
                "getActText",
                ApiParams()
            )
                .onSuccess { _, response ->
                    if (response.has("text")) {
                        val text = response.getString("text")
                        authenticationFragment?.setRegText(text)
                        registrationFragment?.setRegText(text)
                    }
                }
                .onFailure { _, _ -> }
                .execute()
        }

        mPager = findViewById<SpacViewPager>(R.id.login_pager)
        mPager?.apply {
            // In autoreg mode the pager has a single page: the registration fragment under the
            // save title. Otherwise it has two pages, login at 0 and registration at 1.
            adapter = object : FragmentPagerAdapter(supportFragmentManager) {

                override fun getCount(): Int {
                    return if (autoreg) 1 else 2
                }

                override fun getItem(position: Int): Fragment {
                    val fr = if (autoreg) registrationFragment else when (position) {
                        FRAGMENT_INDEX.AUTHENTICATOR -> authenticationFragment
                        FRAGMENT_INDEX.REGISTRATION -> registrationFragment
                        else -> null
                    }
                    // getItem runs whenever the pager builds a page, including neighbouring pages
                    // built ahead of time. So this holds the last built position, which is not
                    // necessarily the visible one.
                    currentFragmentIndex = position
                    return fr!!
                }

                override fun getPageTitle(position: Int): CharSequence {
                    return if (autoreg) SpacesApp.s(
                        R.string.auth_tab_save
                    ) else when (position) {
                        FRAGMENT_INDEX.AUTHENTICATOR -> SpacesApp.s(
                            R.string.auth_tab_enter
                        )

                        FRAGMENT_INDEX.REGISTRATION -> SpacesApp.s(
                            R.string.auth_tab_reg
                        )

                        else -> ""
                    }
                }
            }
        }

        mPager?.viewTreeObserver?.addOnGlobalLayoutListener(RestrictedOnGlobalLayoutListener(mPager!!, 440, this))

        mWithoutLoginButton = findViewById<ImageButton>(R.id.without_login)
        // On small forms the button is hidden. Otherwise its clicks go to onClick, which leaves
        // the screen through _withoutLogin.
        if (null != mWithoutLoginButton) {
            if (Toolkit.isSmallForForm()) {
                mWithoutLoginButton?.visibility = View.GONE
            } else {
                mWithoutLoginButton?.setOnClickListener(this)
            }
        }

        authTabs = findViewById(R.id.login_tab_layout)
        authTabs?.setupWithViewPager(mPager)

        // Users who have never logged in start on the registration tab
        val defaultPos = if (autoreg || SpacesApp.instance.sharedPreferences.getBoolean(
                "entered",
                false
            )
        ) FRAGMENT_INDEX.AUTHENTICATOR else FRAGMENT_INDEX.REGISTRATION

        // A "tab_id" extra overrides the default page. For example, a signed-out user who has
        // never entered, with no tab_id, lands on REGISTRATION (1).
        val newPos = intent.getIntExtra("tab_id", defaultPos)
        mPager?.currentItem = newPos

        findViewById<View>(android.R.id.content).setOnClickListener(this)

        // Falls back to "Full access" when the intent carries no auth type.
        authType = intent.getStringExtra(ARG_AUTH_TYPE) ?: "Full access"
        var links: JSONObject? = null

        // Reads the "urls" object from the response and copies a link for each known provider
        // whose link name is present in it. Providers missing from the response keep whatever
        // entry the shared map already holds.
        ApiQuery.post(ApiQuery.getAction("api/common"), "getOAuthLinks", ApiParams())
            .onSuccess { _, response ->
                links = response.getJSONObject("urls")
                OAuthConst.PROVIDER_TO_LINK_NAME.forEach {
                    val pId = it.key
                    val lName = it.value
                    if (links != null && links!!.has(lName)) {
                        val link = links!!.getString(lName)
                        mProvidersLinks.put(pId, link)
                    }
                }
            }
            .onFailure { _, _ -> }
            .execute()

        // Because simpleRegistration already covers regular sessions, a prompt here is shown only
        // to signed-out users who were given no account extras. Auto-registered users get no
        // prompt.
        if (!simpleRegistration && noAccountExtras) {
            if (AppAccountManager.instance.isAuth()) {
                if (!SpacesApp.instance.user!!.isAutoreg) {
                    credentialRequest()
                }
            } else {
                credentialRequest()
            }

        }

        // Created last, together with the static reference, so registerSMSReceiver and other users
        // of sActivity find this instance ready.
        smsListener = SmsListener()
        sActivity = WeakReference(this)
    }

    /**
     * The exit item is always added, but it is shown as an always-visible white icon only on small
     * forms. Returning false on other forms keeps the options menu from being displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val exit = menu.add(0, R.id.exit, 0, R.string.exit)
        if (Toolkit.isSmallForForm()) {
            val icon = SpacesApp.d(R.drawable.ic_audioplayer_remove)
            icon!!.colorFilter = PorterDuffColorFilter(
                SpacesApp.c(R.color.colorWhite),
                PorterDuff.Mode.SRC_ATOP
            )
            exit.icon = icon
            exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }
        return false
    }

    /**
     * The SMS receiver is unregistered only if registerSMSReceiver ran. An
     * IllegalArgumentException from unregistering a receiver that is not registered is caught, so
     * teardown continues.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (isSmsRegistred) {
                unregisterReceiver(smsListener)
                isSmsRegistred = false
            }
            unregisterReceiver(authReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * The exit item leaves the screen without logging in; the base handler still runs afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.exit -> _withoutLogin()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Acts only on RESULT_OK with a non-empty "authAccount". It then shows the login page,
     * replaces the stored account and fills in the login. A returned password means registration
     * by phone call, so the password is filled in and a toast is shown. Otherwise a dialog shows
     * the text matching the registration type, formatted with the account.
     */
    fun onRegistrationResult(resultCode: Int, data: Bundle) {
        if (resultCode == Activity.RESULT_OK) {
            val authAccount = data.getString("authAccount")
            if (TextUtils.isEmpty(authAccount)) return
            val type = data.getInt("reg_type", RegistrationFragment.REG_TYPE_EMAIL)
            val password = data.getString("password")
            val need_cookie = data.getBoolean("need_cookie", false)
            SpacesApp.runUI {
                setCurrentTab(FRAGMENT_INDEX.AUTHENTICATOR)
                authenticationFragment?.removeAccount()
                authenticationFragment?.setLogin(authAccount)
                if (!TextUtils.isEmpty(password)) {
                    authenticationFragment?.setPassword(password, true, need_cookie)
                    SpacesApp.instance.showToast(
                        this@AuthenticatorActivity.getString(R.string.registration_on_phone_by_call),
                        Toast.LENGTH_SHORT
                    )
                } else {
                    val id: Int = when (type) {
                        RegistrationFragment.REG_TYPE_PHONE -> R.string.registration_on_phone
                        RegistrationFragment.REG_TYPE_EMAIL -> R.string.registration_on_email
                        else -> 0
                    }
                    AlertDialog.Builder(this@AuthenticatorActivity, R.style.Theme_Spaces_Dialog)
                        .setTitle(R.string.registration)
                        .setMessage(
                            String.format(
                                getString(id),
                                authAccount
                            )
                        )
                        .setPositiveButton(
                            android.R.string.ok
                        ) { _: DialogInterface?, _: Int -> }
                        .create().show()
                }
            }

        }
    }

    /**
     * Does nothing when the pager is missing or already on the requested page. Otherwise the
     * change is posted through SpacesApp.runUI.
     */
    private fun setCurrentTab(currentTab: Int) {
        val pager = mPager
        if (null != pager && currentTab != pager.currentItem) {
            SpacesApp.runUI { pager.currentItem = currentTab }
        }
    }

    /**
     * Registers an exported receiver for the SMS Retriever broadcast, since that broadcast is sent
     * by Google Play services from outside this app, then starts the retriever. Success or failure
     * of the start task cancels the timer and runs the matching command. If neither has happened
     * within 2000 ms, the timer runs onFail.
     */
    fun registerSMSReceiver(onSuccess: Command, onFail: Command) {
        val smsIntentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        registerReceiver(smsListener, smsIntentFilter, Context.RECEIVER_EXPORTED)
        isSmsRegistred = true

        val client = SmsRetriever.getClient(this)

        val task = client.startSmsRetriever()
        val timer = Timer()
        // Reports failure if the retriever has not started in time
        val timerTask = object : TimerTask() {
            override fun run() {
                timer.cancel()
                onFail.execute()
            }
        }

        val onSuccessListener: (Void?) -> Unit = {
            timer.cancel()
            onSuccess.execute()
        }
        task.addOnSuccessListener { o: Void? -> onSuccessListener.invoke(o) }

        task.addOnFailureListener {
            timer.cancel()
            onFail.execute()
        }
        timer.schedule(timerTask, 2000)
    }

    /**
     * On a SUCCESS status, looks for "Parol: " followed by word characters in the message. For
     * example, "... Parol: abc123" yields "abc123". The user is then asked whether to use it, and
     * a yes fills the login fragment's password only while position 0 is shown.
     */
    private inner class SmsListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED" == intent.action) {
                val b = intent.extras!!
                val smsStatus = b["com.google.android.gms.auth.api.phone.EXTRA_STATUS"] as Status?
                when (smsStatus!!.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val sms = b["com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"] as String?

                        if (null != sms) {
                            val pattern = Pattern.compile("Parol: ([\\w]+)")
                            val r = pattern.matcher(sms)
                            if (r.find()) {
                                val pass = r.group(1)
                                AlertDialog.Builder(
                                    this@AuthenticatorActivity,
                                    R.style.Theme_Spaces_Dialog
                                )
                                    .setTitle(R.string.registration)
                                    .setMessage(
                                        R.string.registration_pass_received
                                    )
                                    .setPositiveButton(R.string.yes
                                    ) { _: DialogInterface?, _: Int ->
                                        when (mPager!!.currentItem) {
                                            FRAGMENT_INDEX.AUTHENTICATOR -> authenticationFragment?.setPassword(pass, true, false)
                                        }

                                    }
                                    .setNegativeButton(R.string.no, null)
                                    .create().show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered as a field initializer, so it is in place before the activity starts, as the
     * Activity Result API requires. A null result is ignored. Otherwise finishBundle is set to
     * open the password settings page, and the restored login and password are filled in and
     * submitted.
     */
    val restoreNick: ActivityResultLauncher<Unit> = registerForActivityResult(RestoreNickResultContract()) {
        if (null != it) {
            val login = it.getString(ARG_ACCOUNT_NAME)
            val pass = it.getString(ARG_ACCOUNT_PASSWORD)

            val b = Bundle()
            b.putInt("type", MainActivity.RESTORE_INTENT)
            b.putString("url", Const.domain + "settings/password/?Daopv=1")
            finishBundle = b
            authenticationFragment?.also { fr->
                fr.setLogin(login)
                fr.setPassword(pass, false, false)
                fr.submit()
            }
        }
    }
}
