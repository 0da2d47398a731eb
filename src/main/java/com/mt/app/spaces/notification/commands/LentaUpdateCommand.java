/*
 * Asks the lenta API for one notification object and, if the reply carries a header or body,
 * builds and sends a big-text notification from it. The header is shown in bold above the body,
 * under a fixed title. The built notification is kept in the notificationObject field because
 * sending can be deferred. When the object names an image, PreviewLoad fetches it on a background
 * thread, attaches it as the big icon and then sends.
 */
package com.mt.app.spaces.notification.commands;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Picture;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.classes.base.Command;
import com.mt.app.spaces.classes.text.TextObject;
import com.mt.app.spaces.consts.Const;
import com.mt.app.spaces.notification.NotificationObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

public class LentaUpdateCommand extends Command {
	private NotificationObject notificationObject;

	@Override
	public void execute() {
		// Each request flag is sent as 1, and only the first object in the reply is used below.
		final ApiParams p = new ApiParams();
		p.put("Cnt", 1);
		p.put("Beacon", 1);
		p.put("Fromapp", 1);

		ApiQuery lenta = ApiQuery.post(ApiQuery.getAction("api/lenta"), "getObjectForNotification", p);
		lenta.onSuccess((status, response) -> {
			try {
				// Nothing is sent when code is non-zero, when the list is empty, or when both
				// header and body are empty.
				Integer code = response.getInt("code");

				if (code == 0) {
					// The objects field is read as text and parsed into an array here.
					JSONArray objects = new JSONArray(response.getString("objects"));
					if (objects.length() > 0) {
						JSONObject object = objects.getJSONObject(0);
						String header = object.optString("header");
						String bodyText = object.optString("body");
						String image = object.optString("image");

						// Either part may be missing, and the missing part stays an empty span.
						// For example, with no header the notification text becomes "\n" followed
						// by the body.
						if (!header.equals("") || !bodyText.equals("")) {
							SpannableString title = new SpannableString("");
							SpannableString body = new SpannableString("");
							if (!header.equals("")) {
								title = new SpannableString(new TextObject(header).prepare());
								// The bold style covers the whole prepared header and nothing
								// else.
								title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							if (!bodyText.equals("")) {
								body = new SpannableString(new TextObject(bodyText).prepare());
							}
							// This is stored in a field so that PreviewLoad can reach it. If "url"
							// is absent, getString throws, the catch below handles it, and no
							// notification is sent.
							notificationObject = (new NotificationObject(SpacesApp.getInstance(),
									null,
									Const.NOTIFICATION_ID.LENTA_UPDATE,
									"Популярное в вашей ленте",
									TextUtils.concat(title, "\n", body),
									"Популярное в вашей ленте",
									response.getString("url")
									)
							).setIsBigText();
							// With an image, sending waits until PreviewLoad has fetched the
							// bitmap. Without one, the notification goes out at once.
							if (!image.equals("")) {
								new PreviewLoad().execute(image);

							} else {
								notificationObject.send();
							}
						}
					}

				}
			} catch (JSONException jsonEx) {
				Log.e("JSON", jsonEx.toString());
			}
			return Unit.INSTANCE;
		}).onFailure((status, response) -> {
			Log.e("JSON", "Api Query die " + Integer.toString(status));
			return Unit.INSTANCE;
		})
				.execute();
	}

	/**
	 * Downloads the preview bitmap off the main thread, then sets it on the notification and sends
	 * it from onPostExecute.
	 */
	private class PreviewLoad extends AsyncTask<String, Void, Bitmap> {

		private String url;

		@Override
		protected Bitmap doInBackground(String... urls) {
			// The URL is kept in a field because onPostExecute receives only the bitmap.
			url = urls[0];
			return Picture.getBitmapFromURL(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The downloaded bitmap is passed on exactly as the download returned it.
			notificationObject.setBigIcon(Uri.parse(url), result);
			notificationObject.send();

		}
	}
}
