/*
 * Holds one forum topic (time, community title, author, header, description and attachments) and
 * turns it into a list item. Data arrives from JSON through setAttributes, which also builds the
 * attachment list, or from a binary stream through unpack. pack writes the same fields back in the
 * same order. display fills the forum_share layout from the fields, hides empty text views and
 * adds one child view per attachment. The attachment list exists only after setAttributes or
 * unpack has run, and both pack and display use it.
 */
package com.mt.app.spaces.models.forum;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.files.attach.AttachModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumTopicModel extends BaseModel {
	/**
	 * JSON key for each field. HEADER maps to "subject" and SUBJECT maps to "description", so the
	 * constant names do not match the keys.
	 */
	public static class Contract extends BaseModel.Contract {
		public static final String TIME = "time";
		public static final String COMM_TITLE = "comm";
		public static final String AUTHOR = "author";
		public static final String HEADER = "subject";
		public static final String SUBJECT = "description";
	}

	@ModelField(json = Contract.TIME)
	private String mTime;
	@ModelField(json = Contract.COMM_TITLE)
	private String mCommTitle = null;
	@ModelField(json = Contract.AUTHOR)
	private String mAuthor;
	@ModelField(json = Contract.HEADER)
	private String mHeader;
	@ModelField(json = Contract.SUBJECT)
	private String mSubject;

	private List<AttachModel> mMainAttaches;
	private String mUrl;

	public ForumTopicModel() {
		super();
	}

	public ForumTopicModel(final AbstractSerializedData src, final boolean exception) {
		super(src, exception);
	}

	public ForumTopicModel(final String jsonString) {
		super(jsonString);
	}

	public ForumTopicModel(final JSONObject model) {
		super(model);
	}

	public ForumTopicModel setURL(final String str) {
		mUrl = str;
		return this;
	}

	@Override
	public ForumTopicModel pack(final AbstractSerializedData dst, final int constructor) {
		super.pack(dst, constructor);

		dst.writeString(mTime);
		dst.writeString(mCommTitle);
		dst.writeString(mAuthor);
		dst.writeString(mHeader);
		dst.writeString(mSubject);
		dst.writeInt32(mMainAttaches.size());
		for (final AttachModel item : mMainAttaches) {
			item.pack(dst, 0);
		}

		return this;
	}

	@Override
	public ForumTopicModel unpack(final AbstractSerializedData src, final boolean readConstructor, final boolean exception) {
		super.unpack(src, readConstructor, exception);

		mTime = src.readString(exception);
		mCommTitle = src.readString(exception);
		mAuthor = src.readString(exception);
		mHeader = src.readString(exception);
		mSubject = src.readString(exception);
		{
			mMainAttaches = new ArrayList<>();
			int length = src.readInt32(exception);
			for (int index = 0; index < length; index++) {
				// Attachments that factUnpack returns as null are skipped. A packed count of 3
				// with one unreadable entry therefore yields a list of 2.
				final AttachModel attach = AttachModel.factUnpack(src, exception);
				if (attach != null) {
					mMainAttaches.add(attach);
				}
			}
		}

		return this;
	}

	@Override
	public ForumTopicModel setAttributes(JSONObject attributes) {
		super.setAttributes(attributes);

		// A fresh list is made on every call, so applying attributes twice does not double the
		// attachments.
		mMainAttaches = new ArrayList<>();

		try {
			// The widget is read only when it is present, not JSON null and not an empty string.
			// If it is some other non-object value, getJSONObject throws before Toolkit is called,
			// and the catch below logs it and leaves the list empty.
			if (attributes.has("MainAttachWidget") && !attributes.isNull("MainAttachWidget")
			    && !"".equals(attributes.getString("MainAttachWidget"))) {
				final JSONObject attach = attributes.getJSONObject("MainAttachWidget");
				Toolkit.getAttachmentsFromMainWidget(attach, mMainAttaches);
			}
		} catch (final JSONException e) {
			Log.e("ERROR", "FORUM TOPIC MODEL " + e.toString());
		}

		return this;
	}

	@Override
	public View display(Context context) {
		final View viewItem = LayoutInflater.from(context)
		                              .inflate(R.layout.forum_share, null, false);

		final StringBuilder author_text = new StringBuilder();
		// With a community title the label is title(author), so X and Y give "X(Y)". Otherwise the
		// label is just the author.
		if (mCommTitle != null && !"".equals(mCommTitle)) {
			author_text.append(mCommTitle)
			    .append("(").append(mAuthor).append(")");
		} else {
			author_text.append(mAuthor);
		}

		{
			// author and time
			((TextView) viewItem.findViewById(R.id.forum_author)).setText(author_text.toString());
			((TextView) viewItem.findViewById(R.id.forum_time)).setText(mTime);
		}

		{
			// mHeader
			final TextView tvHeader = viewItem.findViewById(R.id.forum_header);
			if (mHeader != null && !"".equals(mHeader)) {
				tvHeader.setText(Toolkit.processText(mHeader));
			} else {
				tvHeader.setVisibility(View.GONE);
			}

			// mSubject
			final TextView tvSubject = viewItem.findViewById(R.id.forum_subject);
			if (mSubject != null && !"".equals(mSubject)) {
				tvSubject.setText(Toolkit.processText(mSubject));
			} else {
				tvSubject.setVisibility(View.GONE);
			}
		}

		// mMainAttaches
		if (mMainAttaches.size() > 0) {
			final LinearLayout lAttach = viewItem.findViewById(R.id.forum_attach_container);
			lAttach.setVisibility(View.VISIBLE);

			for (int j = 0; j < mMainAttaches.size(); j++) {
				lAttach.addView(mMainAttaches.get(j)
				    .display(context));
			}
		}

		return viewItem;
	}
}
