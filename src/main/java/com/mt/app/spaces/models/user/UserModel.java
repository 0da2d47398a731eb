/*
 * Holds a user's account data on top of ContactModel: CK token, channel id, mail, lenta and
 * journal table numbers, phone and several flags. Values come from JSON attributes through
 * setAttributes or load. update refreshes them with a session check whose reply is applied later
 * to the same object and saved through AppAccountManager. init sets the defaults, and
 * clearAttributes returns the object to them. getUserId is the outer id, which isOnline also uses
 * to recognise the app's current user.
 */
package com.mt.app.spaces.models.user;

import android.util.Log;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.AppAccountManager;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.SpacCookieManager;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.interfaces.IOnlineDetectorModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.mail.ContactModel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс пользовательских данных
 */
public class UserModel extends ContactModel implements IOnlineDetectorModel {

	public static class Contract extends ContactModel.Contract {
		public static final String CHANNEL_ID = "channel_id";
		public static final String CK = "CK";
		public static final String MAIL_TABLE_NUMBER = "mailTbNm";
		public static final String LENTA_TABLE_NUMBER = "lentaTbNm";
		public static final String JOURNAL_TABLE_NUMBER = "journalTbNm";
		public static final String AUTOREG = "isAutoreg";
		public static final String PHONE = "phone";
		public static final String SYNCHRONIZED = "synchronized";
		public static final String CONFIRM_PHONE = "confirm_phone";
		public static final String JOURNAL_PRO_MODE = "journal_pro_mode";
	}

	@ModelField(json = UserModel.Contract.CHANNEL_ID)
	private String mChannelId;

	public boolean isJournalPro()
	{
		return mJournalProMode;
	}

	@ModelField(json = UserModel.Contract.CK)
	private String mCk;

	@ModelField(json = UserModel.Contract.JOURNAL_PRO_MODE)
	private boolean mJournalProMode;

	public int getMailTableNumber() {
		return mMailTableNumber;
	}

	public int getLentaTableNumber() {
		return mLentaTableNumber;
	}

	public int getJournalTableNumber() {
		return mJournalTableNumber;
	}

	@ModelField(json = UserModel.Contract.MAIL_TABLE_NUMBER)
	private int mMailTableNumber;

	@ModelField(json = UserModel.Contract.LENTA_TABLE_NUMBER)
	private int mLentaTableNumber;

	@ModelField(json = UserModel.Contract.JOURNAL_TABLE_NUMBER)
	private int mJournalTableNumber;

	@ModelField(json = UserModel.Contract.AUTOREG)
	private boolean mAutoreg;

	@ModelField(json = UserModel.Contract.SYNCHRONIZED)
	private boolean mSynchronized;

	@ModelField(json = UserModel.Contract.PHONE)
	private String mPhone;

	@ModelField(json = UserModel.Contract.CONFIRM_PHONE)
	private boolean mConfirmPhone;


	@Override
	protected void init() {
		super.init();
		mChannelId = "";
		mCk = "";
		mJournalProMode = false;
	}

	public UserModel() {
		super();
	}

	public UserModel(final String jsonModel) {
		super(jsonModel);
	}

	public UserModel(final JSONObject model) {
		super(model);
	}

	public void load(final JSONObject model) throws JSONException {
		// Reads the nested attributes object. If it is missing or not an object, JSONException
		// reaches the caller and nothing is applied.
		setAttributes(model.getJSONObject("attributes"));
	}

	@Override
	public UserModel setAttributes(final JSONObject attributes) {
		super.setAttributes(attributes);

		// This only switches journal pro mode on, for an int above 0. A value of 0 or a missing
		// key leaves the flag as it was, so only init clears it.
		if(attributes.has(UserModel.Contract.JOURNAL_PRO_MODE)) {
			if(attributes.optInt(UserModel.Contract.JOURNAL_PRO_MODE, 0) > 0) this.mJournalProMode = true;
		}

		return this;
	}

	/**
	 * Asynchronous: sends the WebView "sid" cookie to the session check and returns before the
	 * reply arrives, so true only says that the check was sent.
	 */
	@Override
	public boolean update() {
		ApiParams params = new ApiParams();
		// The session id is taken from the WebView's sid cookie, so the check is made for whatever
		// session the WebView holds.
		params.put("sid", SpacCookieManager
		    .getInstance()
		    .getWebViewCookie("sid"));

		final ApiQuery query = ApiQuery
		                                     .post(ApiQuery.getAction("api/session"), "check", params)
		                                     .onSuccess((responseCode, response) -> {
			                                     try {
				                                     // Only code 0 is applied: the attributes update this
				                                     // object and their JSON text is saved for the
				                                     // account. Any other code is ignored, and a parse
				                                     // error is only logged.
				                                     int code = response.getInt("code");
				                                     if (code == 0) {
					                                     setAttributes(response.getJSONObject("attributes"));
					                                     AppAccountManager.getInstance().setAccountUserJson(response.getString("attributes"));
				                                     }
			                                     } catch (JSONException e) {
				                                     Log.e("ERROR", e.toString());
			                                     }
			                                     // The callback is a Kotlin function, so it must
			                                     // return Unit.INSTANCE.
			                                     return Unit.INSTANCE;
		                                     });

		query.execute();
		return true;
	}

	public String getCk() {
		return mCk;
	}

	public String getToken() {
		// The token is the CK value, which init sets to an empty string.
		return getCk();
	}

	public String getChannelId() {
		return mChannelId;
	}

	@Override
	public List<ItemAction> getItemActions(final int position) {
		// A fresh empty list, so the user offers no item actions.
		return new ArrayList<>();
	}

	@Override
	public boolean isOnline() {
		// The app's current user always counts as online. The app holds that user as a
		// SessionUserModel, so it is recognised by its id.
		final SessionUserModel user = SpacesApp.getInstance().userProp();
		return (user != null && user.getUserId() == getUserId()) || super.isOnline();
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(final String phone) {
		mPhone = phone;
	}

	@Override
	public int getUserId() {
		// The user id is the outer id from the inherited model.
		return this.getOuterId();
	}

	public boolean isAutoreg() {
		return mAutoreg;
	}

	public boolean isSynchronized() {
		return mSynchronized;
	}

	public boolean isConfirmPhone() {
		return mConfirmPhone;
	}

	public void setSynchronized(final boolean syn) {
		mSynchronized = syn;
	}

	public void clearAttributes() {
		// Resets only what init resets: channel id, CK and journal pro mode, plus whatever
		// ContactModel's init covers. This class's init does not touch phone, table numbers or the
		// other flags.
		init();
	}
}
