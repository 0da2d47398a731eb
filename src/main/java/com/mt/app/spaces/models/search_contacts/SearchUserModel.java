/*
 * A user found in contact search, with id, login name, real name and surname, avatar preview, an
 * optional error message, and blocked and frozen flags. The constructor fills the nested avatar
 * and error values and replaces missing real names with empty strings. Users sort after groups and
 * before e-mails. areContentsTheSame compares the shown names and avatar.
 */
package com.mt.app.spaces.models.search_contacts;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.base.SortedModel;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserModel extends SearchContactModel {
	public static class Contract extends BaseModel.Contract {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String REAL_NAME = "real_name";
		public static final String REAL_SURNAME = "real_surname";
		public static final String AVATAR = "avatar";
		public static final String ERROR = "error";
		public static final String FROZEN = "frozen";
		public static final String BLOCKED = "blocked";
	}

	@ModelField(json = Contract.ID)
	private Integer mId;

	public Integer getId() {
		return mId;
	}

	@ModelField(json = Contract.AVATAR)
	private String mAvatar;

	public String getAvatar() {
		return mAvatar;
	}

	@ModelField(json = Contract.NAME)
	private String mName;

	public String getName() {
		return mName;
	}

	@ModelField(json = Contract.REAL_NAME)
	private String mRealName;

	public String getRealName() {
		return mRealName;
	}

	@ModelField(json = Contract.REAL_SURNAME)
	private String mRealSurname;

	public String getRealSurname() {
		return mRealSurname;
	}

	@ModelField(json = Contract.ERROR)
	private String mError;

	public String getError() {
		return mError;
	}

	public void setError(String error) {
		mError = error;
	}

	@ModelField(json = Contract.BLOCKED)
	private int mBlocked;

	/**
	 * Any positive value counts as blocked, and 0 or a negative value does not. isFrozen follows
	 * the same rule.
	 */
	public boolean isBlocked() {
		return mBlocked > 0;
	}

	@ModelField(json = Contract.FROZEN)
	private int mFrozen;

	public boolean isFrozen() {
		return mFrozen > 0;
	}

	public SearchUserModel(JSONObject model) {
		super(model);
		// Empty strings instead of null let areContentsTheSame call equals on the real name and
		// surname.
		if (mRealName == null) {
			mRealName = "";
		}
		if (mRealSurname == null) {
			mRealSurname = "";
		}
		try {
			// When avatar is present it is read as an object, and its previewURL replaces the
			// value. An avatar that is not an object, or one without previewURL, leaves the avatar
			// null.
			if (model.has("avatar")) {
				JSONObject avatar = model.getJSONObject("avatar");
				mAvatar = avatar.getString("previewURL");
			}
		} catch (final JSONException e) {
			mAvatar = null;
		}
		try {
			// The message inside error becomes the error text. If it cannot be read, mError keeps
			// its previous value.
			if (model.has("error")) {
				JSONObject error = model.getJSONObject("error");
				mError = error.getString("message");
			}
		} catch (final JSONException ignore) {
		}
	}

	@Override
	public int compareTo(SortedModel model) {
		// Groups come before users (1) and e-mails after them (-1). Two users are ordered by list
		// id.
		if (!(model instanceof SearchContactModel))
			return -1;

		if (model instanceof SearchGroupModel)
			return 1;

		if (model instanceof SearchEmailModel)
			return -1;

		return super.compareTo(model);
	}

	@Override
	public boolean areContentsTheSame(Object model) {
		if (!(model instanceof SearchUserModel))
			return false;

		SearchUserModel user = (SearchUserModel) model;
		return (this.getName()
		            .equals(user.getName()) &&
		        this.getRealName()
		            .equals(user.getRealName()) &&
		        this.getRealSurname()
		            .equals(user.getRealSurname()) &&
		        Objects.equals(this.getAvatar(), user.getAvatar()));
	}
}
