/*
 * A group found in contact search, with id, name, member count text and an icon number that
 * getIcon turns into an image from the app assets. Groups sort before every other kind. Equality
 * of contents covers name, member text and icon.
 */
package com.mt.app.spaces.models.search_contacts;

import android.graphics.drawable.Drawable;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.base.SortedModel;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class SearchGroupModel extends SearchContactModel {
	public static class Contract extends BaseModel.Contract {
		public static final String ID = "nid";
		public static final String NAME = "name";
		public static final String ICON_ID = "icon";
		public static final String MEMBERS_STRING = "members_cnt_string";
	}

	@ModelField(json = Contract.ID)
	private Integer mId;

	public Integer getId() {
		return mId;
	}

	@ModelField(json = Contract.ICON_ID)
	private Integer mIconId;

	public Integer getIconId() {
		return mIconId;
	}

	@ModelField(json = Contract.MEMBERS_STRING)
	private String mMembersString;

	public String getMembersString() {
		return mMembersString;
	}

	@ModelField(json = Contract.NAME)
	private String mName;

	public String getName() {
		return mName;
	}

	public SearchGroupModel(JSONObject model) {
		super(model);
	}

	@Override
	public int compareTo(SortedModel model) {
		// Any other kind, user or e-mail, gets -1, so groups come first. Two groups are ordered by
		// list id.
		if (!(model instanceof SearchGroupModel))
			return -1;

		return super.compareTo(model);
	}

	@Override
	public boolean areContentsTheSame(Object model) {
		if (!(model instanceof SearchGroupModel))
			return false;

		SearchGroupModel group = (SearchGroupModel) model;
		// equals is called on this object's name, member text and icon id, so all three must be
		// non-null here.
		return (this.getName()
		            .equals(group.getName()) &&
		        this.getMembersString()
		            .equals(group.getMembersString()) &&
		        this.getIconId()
		            .equals(group.getIconId()));
	}

	public Drawable getIcon() {
		// Opens the asset lists/<icon>_2x.png, so icon 7 gives lists/7_2x.png. try-with-resources
		// closes the stream, and an asset that cannot be opened makes this return null.
		Drawable d = null;
		try (InputStream is = SpacesApp.getInstance()
			                                  .getAssets()
			                                  .open("lists/" + this.getIconId()
			                                      .toString() + "_2x.png")) {
			d = Drawable.createFromStream(is, null);
		} catch (IOException ignored) {
		}
		return d;
	}
}
