/*
 * Handles a dispatched push-message job, but only while the app is not in the foreground.
 * onStartJob stores the job in mParams and starts MessageShowTask. That task parses the job's
 * "text" extra as JSON, runs any command mapped to its "act" value, and hands the message to
 * GCMService.onMessage. It then reports the job finished.
 */
package com.mt.app.spaces.services;

import android.os.AsyncTask;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.notification.GCM.GCMCommandInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMJobService extends JobService {

	final public static String OLD_SENDER_ID = "YOUR_SENDER_ID";
	private static final String TAG = "FCMJobService";
	JobParameters mParams;

	@Override
	public boolean onStartJob(JobParameters job) {
		// Returning false tells the dispatcher there is no work left, so no task starts.
		if (SpacesApp.getInstance() != null && SpacesApp.getInstance().isForeground())
			return false;

		mParams = job;
		new MessageShowTask().execute();

		// Returning true means work continues asynchronously, so jobFinished must be called later,
		// which onPostExecute does.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// Returning false means a stopped job is not rescheduled.
		return false;
	}

	private class MessageShowTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The extra must be JSON with an integer "act". On a parse error, neither the
				// command nor onMessage runs.
				JSONObject extra = new JSONObject(mParams.getExtras().getString("text"));
				Integer action = extra.getInt("act");

				GCMCommandInterface command = Commands.INSTANCE.processGCM(action);

				if (command != null) {
					command.execute(extra);
				}

				// Parsing again gives onMessage a fresh object, unaffected by anything
				// command.execute did to its own copy.
				GCMService.onMessage(getApplicationContext(), action, new JSONObject(mParams.getExtras().getString("text")), true);

			} catch (JSONException e) {
				Log.e("ERROR", "GCM error " + e.toString());
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mParams != null) {
				// This runs even after a JSON error, because doInBackground always returns true.
				// Passing false asks for no retry.
				jobFinished(mParams, false);
			}
			super.onPostExecute(result);
		}
	}


}
