/*
 * Wraps an Android Bundle as an Info, giving typed reads and writes of action bar state by string
 * key. getInfo fills a fresh bundle from an ActionBarModel and its ActionBarInfoModel, covering
 * object identity, links, bookmark and vote flags, and counters. The result is then read and
 * updated through the wrapper's accessors.
 */
package com.mt.app.spaces.infos;

import android.os.Bundle;

import com.mt.app.spaces.models.ActionBarInfoModel;
import com.mt.app.spaces.models.ActionBarModel;
import com.mt.app.spaces.models.base.BaseModel;

/**
 * Typed accessors over a Bundle. Setters write into the wrapped bundle itself, so whoever passed
 * it in sees the changes.
 */
public class ActionBarInfo implements Info {

  /**
   * Held by reference, not copied, so this wrapper and any other holder of the bundle see each
   * other's writes.
   */
  private Bundle mData;

  public ActionBarInfo(Bundle data) {
    mData = data;
  }

  /**
   * The info of one object's action bar, under the keys that ActionBarView reads.
   */
  public static ActionBarInfo getInfo(String url, ActionBarModel model, ActionBarInfoModel infoModel) {
    // A new bundle on each call, so infos built by separate getInfo calls never share state.
    Bundle bundle = new Bundle();
    bundle.putString("url", url);
    bundle.putInt("object_type", model.getType());
    bundle.putInt("object_ext_type", model.getExtType());
    bundle.putInt("object_id", model.getOuterId());
    bundle.putString("object_url", model.getObjectUrl());
    bundle.putString("add_url", model.getSaveLink());
    bundle.putString("share_url", model.getShareLink());
    bundle.putString("edit_url", model.getEditLink());
    bundle.putString("bookmark_url", model.getBookmarkLink());
    bundle.putBoolean("bookmark_added", model.getBookmarkAdded());
    bundle.putBoolean("liked", model.isLiked());
    bundle.putBoolean("disliked", model.isDisliked());
    bundle.putInt("views_cnt", infoModel.getViewCnt());
    bundle.putInt("share_cnt", infoModel.getShareCnt());
    bundle.putString("share_users_url", infoModel.getShareUsersUrl());
    // Vote counts are stored under the likes and dislikes keys, matching Contract.LIKES and
    // Contract.DISLIKES.
    bundle.putInt("likes", infoModel.getVoteUpCnt());
    bundle.putInt("dislikes", infoModel.getVoteDownCnt());
    bundle.putBoolean("hide_dislike", infoModel.hideDislike());
    return new ActionBarInfo(bundle);
  }

  @Override
  public String getString(String key){
    return mData.getString(key);
  }

  /**
   * A missing key reads as 0 here and as false in getBoolean. getString gives null.
   */
  @Override
  public int getInt(String key){
    return mData.getInt(key, 0);
  }

  @Override
  public boolean getBoolean(String key){
    return mData.getBoolean(key, false);
  }

  @Override
  public void setString(String key, String value) {
    // A Bundle keeps one value per key whatever its type, so writing a string over an int key
    // makes a later getInt return the default 0.
    mData.putString(key, value);
  }

  @Override
  public void setInt(String key, int value) {
    mData.putInt(key, value);
  }

  @Override
  public void setBoolean(String key, boolean value) {
    mData.putBoolean(key, value);
  }

  /**
   * getInfo never writes COMMENT_URL or COMMENTS_CNT, so on its result they read as null and 0
   * until set.
   */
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
