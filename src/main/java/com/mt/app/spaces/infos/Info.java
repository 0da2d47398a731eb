package com.mt.app.spaces.infos;

/**
 * Values of one shown object, read and changed by key (see ActionBarInfo).
 */
public interface Info {
  String getString(String key);

  int getInt(String key);

  boolean getBoolean(String key);

  void setString(String key, String value);

  void setInt(String key, int value);

  void setBoolean(String key, boolean value);
}
