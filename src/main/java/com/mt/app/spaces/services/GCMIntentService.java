/*
 * Handles Google Cloud Messaging callbacks. After registration it sends the token to the backend
 * when an account is signed in, and it hands each incoming message to GCMService unless the app is
 * in the foreground. getGCMPreferences opens a private preferences file under a fixed name, and
 * the remaining callbacks are empty or defer to the base class.
 */
package com.mt.app.spaces.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.AppAccountManager;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Google console project number

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	public void onError(Context context, String e_id) {
	}

	@Override
	protected void onRegistered(Context context, String reg_id) {
		// If no account is authenticated, the new registration id is not sent from here.
		if(AppAccountManager.getInstance().isAuth()) {
			AppAccountManager.getInstance().registerGcmToBackend(this);
		}
	}

	@Override
	public int onStartCommand(Intent i, int f, int idx) {
		return super.onStartCommand(i, f, idx);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onUnregistered(Context context, String reg_id) {
	}

	public static SharedPreferences getGCMPreferences(Context ctx) {
		return ctx.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		// Notifications are shown only while the app is in the background
		if(SpacesApp.getInstance() != null && SpacesApp.getInstance().isForeground()) {
			return;
		}
		Intent intent = new Intent(context, GCMService.class);
		// Copies every extra of the incoming message, so GCMService receives the same payload.
		intent.putExtras(message);
		// From Android O, a plain startService from the background is refused, so
		// startForegroundService is used, and GCMService must then call startForeground promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
}
