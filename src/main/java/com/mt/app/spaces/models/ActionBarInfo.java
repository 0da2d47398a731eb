package com.mt.app.spaces.models;

import android.os.Bundle;

import com.mt.app.spaces.models.base.BaseModel;

/**
 * Typed accessors over a Bundle. Setters write into the wrapped bundle itself, so whoever passed
 * it in sees the changes.
 */
public class ActionBarInfo {

  private Bundle mData;

  public ActionBarInfo(Bundle data) {
    mData = data;
  }

  public String getString(String key){
    return mData.getString(key);
  }

  /**
   * A missing key reads as 0 here and as false in getBoolean. getString gives null.
   */
  public int getInt(String key){
    return mData.getInt(key, 0);
  }

  public boolean getBoolean(String key){
    return mData.getBoolean(key, false);
  }

  public void setString(String key, String value) {
    mData.putString(key, value);
  }

  public void setInt(String key, int value) {
    mData.putInt(key, value);
  }

  public void setBoolean(String key, boolean value) {
    mData.putBoolean(key, value);
  }

  public static class Contract extends BaseModel.Contract{
    public static final String LIKES = "likes";
    public static final String DISLIKES = "dislikes";
    public static final String LIKED = "liked";
    public static final String HIDE_DISLIKE = "hide_dislike";
    public static final String DISLIKED = "disliked";
    public static final String COMMENT_URL = "comment_url";
    public static final String ADD_URL = "add_url";
    public static final String COMMENTS_CNT = "comments_cnt";
    public static final String OBJECT_TYPE = "object_type";
    public static final String OBJECT_ID = "object_id";
  }

}
