// Stand-in for the old GCM helper library (com.google.android.gcm, gcm.jar, not served by any registry here): only the members this app calls.
package com.google.android.gcm

import android.app.IntentService
import android.content.Context
import android.content.Intent

/**
 * An IntentService that turns GCM broadcasts handed to it into callbacks: registration results
 * (REGISTRATION: "registration_id", "unregistered" or "error" extras) and messages (RECEIVE, or
 * a "deleted_messages" notice with the "total_deleted" count).
 */
abstract class GCMBaseIntentService protected constructor(vararg senderIds: String) :
    IntentService("GCMIntentService-" + senderIds.joinToString(",")) {

    protected abstract fun onRegistered(context: Context, registrationId: String)

    protected abstract fun onUnregistered(context: Context, registrationId: String)

    protected abstract fun onMessage(context: Context, intent: Intent)

    protected abstract fun onError(context: Context, errorId: String)

    protected open fun onDeletedMessages(context: Context, total: Int) {}

    /**
     * Told about SERVICE_NOT_AVAILABLE. Returning false reports it through onError instead;
     * the default keeps quiet, since a later registration may succeed.
     */
    protected open fun onRecoverableError(context: Context, errorId: String): Boolean = true

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val context = applicationContext
        when (intent.action) {
            ACTION_REGISTRATION -> {
                val registrationId = intent.getStringExtra("registration_id")
                val unregistered = intent.getStringExtra("unregistered")
                val error = intent.getStringExtra("error")
                when {
                    registrationId != null -> onRegistered(context, registrationId)
                    unregistered != null -> onUnregistered(context, unregistered)
                    error != null ->
                        if (error != ERROR_SERVICE_NOT_AVAILABLE || !onRecoverableError(context, error)) {
                            onError(context, error)
                        }
                }
            }
            ACTION_RECEIVE ->
                if (intent.getStringExtra("message_type") == "deleted_messages") {
                    val total = intent.getStringExtra("total_deleted")?.toIntOrNull() ?: 0
                    onDeletedMessages(context, total)
                } else {
                    onMessage(context, intent)
                }
        }
    }

    private companion object {
        const val ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION"
        const val ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
        const val ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE"
    }
}
