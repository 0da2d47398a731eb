/*
 * Drives an account registration screen with three stages: entering an email or phone, a
 * phone-call confirmation stage, and an already-registered notice. Each stage is shown by making
 * one of three containers visible. Entering a contact posts "new" to api/reg, and the reply
 * decides what happens next: the screen moves to the phone stage, moves to the already-registered
 * stage, or hands a result Bundle to AuthenticatorActivity. The confirm button posts "confirm"
 * with the contact saved by registrationOnServer, so registration has to run first. Server
 * callbacks update views through SpacesApp.runUI and null-check the view fields, because
 * onDestroyView clears them; showStage records a short history that OnBackPressed walks back
 * through.
 */
package com.mt.app.spaces.activities.authenticator.fragments

import android.accounts.AccountManager
import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.facebook.CallbackManager
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.OAuthConst
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.models.InfoModel

import java.util.ArrayList

import org.json.JSONException

/**
 * The fragment is itself the click listener for every button it wires up, and onClick tells them
 * apart by view id.
 */
class RegistrationFragment : Fragment(), View.OnClickListener {
    /**
     * The view fields are nullable because onDestroyView clears them, so late network callbacks
     * can test them before touching the UI.
     */
    private var registrationContainer: ViewGroup? = null
    private var phoneRegistrationContainer: ViewGroup? = null
    private var alreadyRegContainer: ViewGroup? = null
    private var loginTextField: TextView? = null
    private var phoneRegisterTextView: TextView? = null
    private var regText: TextView? = null
    private var registrationLayout: LinearLayout? = null
    private var alreadyRegView: TextView? = null

    // an account can be registred by an email or phone
    private var canSmsReg: Int = 1
    private val callbackManager = CallbackManager.Factory.create()
    // current phone or email
    private var currentLogin: String? = null
    // previously shown stages, used by the back button
    private val prevStages = ArrayList<Int>(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_registration, container, false)
        // The stage value is shared by all instances, so it is reset here and every new view
        // starts at the entry stage; prevStages belongs to this instance and is not reset.
        currentStage = STAGE_ENTER_REG
        loginTextField = view.findViewById(R.id.editLogin)
        val params = ApiParams()
        // Asks the server whether phone registration is available. A nonzero "can" keeps the
        // email-or-phone hint and zero switches to an email-only hint. On failure the broader hint
        // is used, and the ?. calls skip the update if the view is already gone.
        ApiQuery.post(ApiQuery.getAction("api/common"), "canSmsReg", params)
                .onSuccess { result, response ->
                    canSmsReg = response!!.getInt("can")
                    SpacesApp.runUI {
                        if (canSmsReg != 0)
                            loginTextField?.setHint(R.string.enter_email_or_phone)
                        else
                            loginTextField?.setHint(R.string.email)
                    }
                }
                .onFailure { result, response -> SpacesApp.runUI { loginTextField?.setHint(R.string.enter_email_or_phone) } }
                .execute()

        // showStage dereferences all three containers with !!, so the layout must contain each of
        // them.
        registrationContainer = view.findViewById(R.id.registration_container)
        phoneRegistrationContainer = view.findViewById(R.id.phone_registration_container)
        alreadyRegContainer = view.findViewById(R.id.already_registred_container)
        phoneRegisterTextView = view.findViewById(R.id.phone_register_text_view)
        // The phone description gets clickable links in the link colour; its text is filled in
        // later by registrationOnServer.
        if (phoneRegisterTextView != null) {
            phoneRegisterTextView!!.movementMethod = LinkMovementMethod.getInstance()
            Linkify.addLinks(phoneRegisterTextView!!, Linkify.PHONE_NUMBERS)
            phoneRegisterTextView!!.setLinkTextColor(SpacesApp.c(R.color.link))
        }

        // Both register buttons report to onClick, and SRC_IN tints their icons white while
        // keeping the icon shapes.
        view.findViewById<LinearLayout>(R.id.btnPhoneRegister).setOnClickListener(this)

        val phoneRegisterIcon = view.findViewById<ImageView>(R.id.btnPhoneRegisterIcon)
        phoneRegisterIcon.setColorFilter(SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_IN)

        view.findViewById<LinearLayout>(R.id.btnRegister).setOnClickListener(this)

        val registerIcon = view.findViewById<ImageView>(R.id.btnRegisterIcon)
        registerIcon.setColorFilter(SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_IN)

        // When the provider row exists, its XML layout params are replaced with a fixed 185dp
        // width and a 20dp top margin.
        var oauthContainer = view.findViewById<LinearLayout>(R.id.oauth_container)
        if (oauthContainer != null) {
            val oauthParams = LinearLayout.LayoutParams(Toolkit.dpToPx(185), LinearLayout.LayoutParams.WRAP_CONTENT)
            oauthParams.setMargins(0, Toolkit.dpToPx(20), 0, 0)
            oauthContainer.layoutParams = oauthParams
        }

        // Each provider button's background is multiplied by its brand colour. The fb button is
        // hidden and gets no click listener, so the R.id.fb branch of onClick is not reached from
        // it.
        val vk = view.findViewById<ImageView>(R.id.vk)
        vk.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.vk_button),
                PorterDuff.Mode.MULTIPLY)
        vk.setOnClickListener(this)

        val odnk = view.findViewById<ImageView>(R.id.odnk)
        odnk.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.ok_button),
                PorterDuff.Mode.MULTIPLY)
        odnk.setOnClickListener(this)

        val mir = view.findViewById<ImageView>(R.id.my_mir)
        mir.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.mir_button),
                PorterDuff.Mode.MULTIPLY)
        mir.setOnClickListener(this)

        val fb = view.findViewById<ImageView>(R.id.fb)
        fb.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.fb_button),
                PorterDuff.Mode.MULTIPLY)
        fb.visibility = View.GONE

        val yandex = view.findViewById<ImageView>(R.id.yandex)
        yandex.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.yandex_button),
                PorterDuff.Mode.MULTIPLY)
        yandex.setOnClickListener(this)

        // The rules link is optional in the layout, so it is wired only when found.
        val rules = view.findViewById<TextView>(R.id.rules)
        if (rules != null) {
            rules.setOnClickListener(this)
        }

        regText = view.findViewById(R.id.reg_text)
        registrationLayout = view.findViewById(R.id.registration_layout)

        // The already-registered text is set from server text in registrationOnServer, and
        // LinkMovementMethod makes links in that text tappable.
        alreadyRegView = view.findViewById<TextView>(R.id.already_reg_text)
        if (alreadyRegView != null)
            alreadyRegView!!.movementMethod = LinkMovementMethod.getInstance()

        return view
    }

    /**
     * Only view references are cleared; currentLogin and prevStages survive, and callbacks that
     * arrive later find null fields and skip their UI work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loginTextField = null
        registrationContainer = null
        phoneRegistrationContainer = null
        alreadyRegContainer = null
        phoneRegisterTextView = null
        regText = null
        registrationLayout = null
        alreadyRegView = null
    }

    /**
     * Runs on the UI thread so callers on any thread can use it; the next click in onClick hides
     * the text again.
     */
    fun setRegText(text: String) {
        SpacesApp.runUI {
            regText?.visibility = View.VISIBLE
            regText?.text = text
        }
    }

    /**
     * Shows the error under the login field only while the entry container is visible. On any
     * other stage, or once the view is destroyed and the container is null, it falls back to a
     * toast.
     */
    private fun setError(text: String)
    {
        if (registrationContainer != null && registrationContainer!!.visibility == View.VISIBLE)
            SpacesApp.runUI { loginTextField?.error = text }
        else
            SpacesApp.instance.showToast(text, Toast.LENGTH_SHORT)
    }

    /**
     * Confirms the contact stored in currentLogin. On success it hides the keyboard and passes the
     * login, the phone reg type, the password from the response and need_cookie=true to the
     * activity. If the host is not an AuthenticatorActivity, only the progress dialog is closed.
     */
    private fun confirmOnServer() {
        val apiParams = ApiParams()
        apiParams.put("contact", currentLogin!!)

        Toolkit.showProgressDialog(R.string.loading)

        ApiQuery.post(ApiQuery.getAction("api/reg"), "confirm", apiParams)
                .onSuccess { result, response ->
                    Toolkit.hideProgressDialog()

                    val activity = activity
                    if (activity is AuthenticatorActivity) {
                        if (loginTextField != null) Toolkit.hideKeyboard(loginTextField!!)

                        val res = Bundle()
                        res.putString("authAccount", currentLogin)
                        res.putInt("reg_type", REG_TYPE_PHONE)
                        res.putString("password", response!!.getString("password"))
                        res.putBoolean("need_cookie", true)

                        activity.onRegistrationResult(Activity.RESULT_OK, res)
                    }
                }.onFailure { result, response ->
                    Toolkit.hideProgressDialog()
                    // A failure that has a response body shows the server's code text; a failure
                    // without a body shows a generic error.
                    if (response != null)
                        setError(ApiQuery.getCodeString(response))
                    else
                        setError(getString(R.string.error))
                }.execute()
    }

    /**
     * Reads the contact from the login field, stores it for confirmOnServer and posts "new"; true
     * adds Retrieve=1 to the request. onClick reaches it only through the two commands given to
     * registerSMSReceiver, one passing true and one false.
     */
    internal fun registrationOnServer(whitePhone: Boolean) {
        if (loginTextField == null) return

        currentLogin = loginTextField!!.text.toString()
        val apiParams = ApiParams()
        apiParams.put("contact", currentLogin!!)
        if (whitePhone) apiParams.put("Retrieve", 1)

        Toolkit.showProgressDialog(R.string.loading)

        ApiQuery.post(ApiQuery.getAction("api/reg"), "new", apiParams)
                .onSuccess { result, response ->
                    Toolkit.hideProgressDialog()

                    // For a signed-in auto-registered user, reg_type picks the phone or email
                    // confirmation URL (a type matching neither leaves url at its initial value).
                    // The app then opens the main screen with that URL, finishes the activity and
                    // returns, skipping the normal flow below.
                    if (AppAccountManager.instance.isAuth) {
                        val user = SpacesApp.instance.user
                        if (user!!.isAutoreg) {
                            val type = response!!.optInt("reg_type", 0)
                            var url = ""

                            when (type) {
                                REG_TYPE_PHONE -> url = InfoModel.instance.getPhoneConfirmUrl(currentLogin, SpacesApp.instance.ck)
                                REG_TYPE_EMAIL -> url = InfoModel.instance.getEmailConfirmUrl(currentLogin, SpacesApp.instance.ck)
                            }
                            SpacesApp.instance.startMainWithURL(url, false)
                            activity?.finish()
                            return@onSuccess
                        }
                    }

                    // A missing reg_type reads as 0, which matches neither constant and so takes
                    // the else branch.
                    val type = response!!.optInt("reg_type", 0)

                    // Only a phone registration whose response includes call_details moves to the
                    // confirmation stage; every other outcome goes straight back to the activity.
                    if (type == REG_TYPE_PHONE && response.has("call_details")) {
                        SpacesApp.runUI {
                            if (registrationContainer == null) return@runUI
                            // Called from the entry stage (1), nextStage returns 2, the phone
                            // stage; the stage being left is recorded so Back can return to it.
                            showStage(nextStage(currentStage), false)

                            // If a call_details key is missing the exception is swallowed, so the
                            // phone stage is already shown but keeps its previous text.
                            try {
                                val callDetails = response.getJSONObject("call_details")

                                // Joins two HTML-formatted strings with a blank line: the phone to
                                // call, then the time limit taken from call_details.
                                phoneRegisterTextView?.text = TextUtils.concat(HtmlCompat.fromHtml(SpacesApp.s(R.string.phone_reg_descr_1, callDetails.getString("phone_tel"), callDetails.getString("phone")), HtmlCompat.FROM_HTML_MODE_LEGACY), "\n", "\n", HtmlCompat.fromHtml(SpacesApp.s(R.string.restore_descr_2, callDetails.getString("ttl_conan")), HtmlCompat.FROM_HTML_MODE_LEGACY))
                            } catch (e: JSONException) {
                            }
                        }
                    } else {
                        // Covers email registration and phone registration without call_details;
                        // the activity gets the account name and the raw reg_type.
                        val activity = activity
                        if (activity is AuthenticatorActivity) {
                            if (loginTextField != null) Toolkit.hideKeyboard(loginTextField!!)

                            val res = Bundle()
                            res.putString(AccountManager.KEY_ACCOUNT_NAME, currentLogin)
                            res.putInt("reg_type", type)

                            activity.onRegistrationResult(Activity.RESULT_OK, res)
                        }
                    }
                }.onFailure { result, response ->
                    Toolkit.hideProgressDialog()

                    // An already-used contact switches to the already-registered stage and shows
                    // the server's own error text. Other codes go to setError, and a missing
                    // response body shows a generic error.
                    if (response != null) {
                        if (response.getInt("code") == ApiConst.API_CODE.REG.ERR_CONTACT_ALREADY_USED) {
                            val text = response.getString("error")

                            SpacesApp.runUI {
                                // Skips the stage change when the view was destroyed while the
                                // request was running.
                                if (registrationContainer == null) return@runUI
                                if (loginTextField != null) Toolkit.hideKeyboard(loginTextField!!)

                                alreadyRegView?.text = Toolkit.processText(text)

                                showStage(STAGE_ALREADY_REG, false)
                            }
                        } else {
                            setError(ApiQuery.getCodeString(response))
                        }
                    } else {
                        setError(getString(R.string.error))
                    }
                }.execute()
    }

    /**
     * Toggles between the first two stages. From 1 it returns 2, and from 2 or 3 it returns 1.
     */
    private fun nextStage(curStage: Int): Int {
        return if (curStage == STAGE_ENTER_REG) STAGE_ENTER_PHONE_REG else STAGE_ENTER_REG
    }

    /**
     * From 2 it returns 1, and from 1 or 3 it returns 2.
     */
    private fun prevStage(curStage: Int): Int {
        return if (curStage == STAGE_ENTER_PHONE_REG) STAGE_ENTER_REG else STAGE_ENTER_PHONE_REG
    }

    /**
     * Shows exactly one container and gives only the entry stage a 20dp bottom padding. The
     * containers are dereferenced with !!, so callers must run it while the view exists; the
     * callbacks check registrationContainer first for this reason.
     */
    private fun showStage(stage: Int, dontRemember: Boolean) {
        when (stage) {
            STAGE_ENTER_REG -> {
                registrationContainer!!.visibility = View.VISIBLE
                phoneRegistrationContainer!!.visibility = View.GONE
                alreadyRegContainer!!.visibility = View.GONE
                if (registrationLayout != null)
                    registrationLayout!!.setPadding(0, 0, 0, Toolkit.dpToPx(20))
            }

            STAGE_ENTER_PHONE_REG -> {
                registrationContainer!!.visibility = View.GONE
                phoneRegistrationContainer!!.visibility = View.VISIBLE
                alreadyRegContainer!!.visibility = View.GONE
                if (registrationLayout != null)
                    registrationLayout!!.setPadding(0, 0, 0, 0)
            }

            STAGE_ALREADY_REG -> {
                registrationContainer!!.visibility = View.GONE
                phoneRegistrationContainer!!.visibility = View.GONE
                alreadyRegContainer!!.visibility = View.VISIBLE
                if (registrationLayout != null)
                    registrationLayout!!.setPadding(0, 0, 0, 0)
            }
        }

        // The stage being left is pushed, and the history is capped at __STAGE_COUNT__ entries by
        // dropping the oldest. Example: going 1→2 gives [1], then 2→3 gives [1,2], and a further
        // change would drop the 1.
        if (!dontRemember) {
            prevStages.add(currentStage)

            if (prevStages.size > __STAGE_COUNT__) prevStages.removeAt(0)
        }

        // currentStage lives in the companion object, so every instance of this fragment shares it;
        // onCreateView resets it for each new view.
        currentStage = stage
    }

    /**
     * Обработка системной кнопки "Назад"
     */
    fun OnBackPressed(): Boolean {
        // Returns false at the entry stage or with an empty history, so the caller handles Back
        // itself. Otherwise it shows the last recorded stage without recording it again and pops
        // it. Example: [1,2] on stage 3 shows 2 and leaves [1]; the next Back shows 1 and leaves
        // [].
        if (currentStage != STAGE_ENTER_REG && prevStages.size > 0) {
            showStage(prevStages[prevStages.size - 1], true)
            prevStages.removeAt(prevStages.size - 1)
            return true
        }
        return false
    }

    /**
     * Every click first hides regText, which needs the view to exist. Registration runs at once if
     * the rules were accepted; otherwise it is wrapped in a command that RulesFragment runs
     * afterwards.
     */
    override fun onClick(v: View)
    {
        regText!!.visibility = View.GONE
        when (v.id)
        {
            R.id.btnRegister -> if (SpacesApp.instance.isRulesAccepted)
            {
                // Registration starts only when the activity reference yields an instance; if it
                // yields null, the click does nothing.
                val authActivity = AuthenticatorActivity.sActivity?.get()
                if (authActivity != null)
                {
                    authActivity.registerSMSReceiver(object : Command()
                    {
                        override fun execute()
                        {
                            registrationOnServer(true)
                        }
                    }, object : Command()
                    {
                        override fun execute()
                        {
                            registrationOnServer(false)
                        }
                    })
                }
            }
            else
            {
                RulesFragment.setupAndShow(object : Command()
                {
                    override fun execute()
                    {
                        SpacesApp.runUI {
                            val authActivity = AuthenticatorActivity.sActivity?.get()
                            if (authActivity != null) {
                                authActivity.registerSMSReceiver(object : Command()
                                {
                                    override fun execute()
                                    {
                                        registrationOnServer(true)
                                    }
                                }, object : Command()
                                {
                                    override fun execute()
                                    {
                                        registrationOnServer(false)
                                    }
                                })
                            }
                        }
                    }
                })
            }
            // Confirmation needs currentLogin, which registrationOnServer sets.
            R.id.btnPhoneRegister -> confirmOnServer()
            R.id.vk -> _OAuthClick(OAuthConst.PROVIDER.VK)
            R.id.odnk -> _OAuthClick(OAuthConst.PROVIDER.ODNOKLASSNIKI)
            R.id.my_mir -> _OAuthClick(OAuthConst.PROVIDER.MY_MIR)
            R.id.fb -> _OAuthClick(OAuthConst.PROVIDER.FACEBOOK)
            R.id.yandex -> _OAuthClick(OAuthConst.PROVIDER.YANDEX)
            // Shows the rules with no follow-up command.
            R.id.rules -> RulesFragment.setupAndShow(null)
        }
    }

    /**
     * Opens the provider's stored link through startMainWithURL with true.
     */
    private fun startOAuth(providerId: Int)
    {
        // provider 4 (Facebook) is not opened through a link
        if (providerId != OAuthConst.PROVIDER.FACEBOOK)
        {
            // The !! relies on _OAuthClick having checked that the key is present.
            SpacesApp.instance.startMainWithURL(AuthenticatorActivity.mProvidersLinks[providerId]!!, true)
        }
    }

    /**
     * Providers that have no entry in mProvidersLinks are ignored. Others open at once if the
     * rules were accepted, or after acceptance through a command that runs on the UI thread.
     */
    private fun _OAuthClick(providerId: Int)
    {
        if (AuthenticatorActivity.mProvidersLinks.containsKey(providerId))
        {
            if (SpacesApp.instance.isRulesAccepted)
            {
                startOAuth(providerId)
            }
            else
            {
                RulesFragment.setupAndShow(object : Command()
                {
                    override fun execute()
                    {
                        SpacesApp.runUI { startOAuth(providerId) }
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Maximum length of the back-navigation history kept in prevStages.
         */
        private val __STAGE_COUNT__ = 2

        /**
         * These values are compared with the server's reg_type and put into the result Bundles
         * passed to AuthenticatorActivity.
         */
        const val REG_TYPE_PHONE = 1
        const val REG_TYPE_EMAIL = 2

        // возможные "стадии" процесса авторизации
        private val STAGE_ENTER_REG = 1
        private val STAGE_ENTER_PHONE_REG = 2
        private val STAGE_ALREADY_REG = 3

        // текущая "стадия" авторизации
        private var currentStage = STAGE_ENTER_REG
    }
}
