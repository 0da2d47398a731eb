/*
 * An e-mail address found in contact search, with id, modification time, link, address text and an
 * avatar preview. It sorts after users and groups and, among e-mails, by list id.
 * areContentsTheSame compares the shown values.
 */
package com.mt.app.spaces.models.search_contacts;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.base.SortedModel;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchEmailModel extends SearchContactModel {
	public static class Contract extends BaseModel.Contract {
		public static final String ID = "id";
		public static final String MTIME = "mtime";
		public static final String LINK = "link";
		public static final String TEXT_ADDR = "text_addr";
	}

	@ModelField(json = Contract.ID)
	private Integer mId;

	public Integer getId() {
		return mId;
	}

	private String mAvatar;

	public String getAvatar() {
		return mAvatar;
	}

	@ModelField(json = Contract.TEXT_ADDR)
	private String mTextAddr;

	public String getTextAddr() {
		return mTextAddr;
	}

	@ModelField(json = Contract.LINK)
	private String mLink;

	public String getLink() {
		return mLink;
	}

	@ModelField(json = Contract.MTIME)
	private Integer mTime;

	public Integer getMTime() {
		return mTime;
	}

	public SearchEmailModel(JSONObject model) {
		super(model);
		// The avatar is the previewURL inside photo_widget. If photo_widget is not an object or
		// has no previewURL, the avatar stays null.
		try {
			if (model.has("photo_widget")) {
				JSONObject photo = model.getJSONObject("photo_widget");
				mAvatar = photo.getString("previewURL");
			}
		} catch (final JSONException e) {
			mAvatar = null;
		}
	}

	@Override
	public int compareTo(SortedModel model) {
		// Against users or groups this always returns 1, so e-mails come last. Against other
		// contact results it falls back to list id order.
		if (!(model instanceof SearchContactModel))
			return -1;

		if (model instanceof SearchUserModel || model instanceof SearchGroupModel)
			return 1;

		return super.compareTo(model);
	}

	@Override
	public boolean areContentsTheSame(Object model) {
		if (!(model instanceof SearchEmailModel))
			return false;

		SearchEmailModel email = (SearchEmailModel) model;
		// Address text and link are compared with equals, so they must be non-null on this object.
		// The avatar may be null and is compared with Objects.equals.
		return (this.getTextAddr()
		            .equals(email.getTextAddr()) &&
		        this.getLink()
		            .equals(email.getLink()) &&
		        Objects.equals(this.getAvatar(), email.getAvatar()));
	}

}
