/*
 * Base of the contact search results, which are ordered by a list id set from outside. The TYPE
 * constants number the three kinds: users, groups and e-mails.
 */
package com.mt.app.spaces.models.search_contacts;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.SortedModel;

import org.json.JSONObject;

public class SearchContactModel extends BaseModel {
	public static class TYPE {
		public static final int USER = 1;
		public static final int GROUP = 2;
		public static final int EMAIL = 3;
	}

	public static class Contract extends BaseModel.Contract {
		public static final String ID = "nid";
	}

	private Integer mListId;

	public Integer getListId() {
		return mListId;
	}

	public void setListId(Integer listId) {
		mListId = listId;
	}

	public SearchContactModel(JSONObject model) {
		super(model);
	}

	@Override
	public int compareTo(SortedModel model) {
		if (!(model instanceof SearchContactModel))
			return -1;

		SearchContactModel other = (SearchContactModel) model;
		if (other.getListId()
		    .equals(this.getListId()))
			return 0;

		return other.getListId() < this.getListId() ? 1 : -1;
	}
}
