/*
 * Holds a diary topic reference for inline display, made of a header, a topic URL and an author,
 * each mapped by @ModelField to the JSON key named in Contract.
 */
package com.mt.app.spaces.models.diary;

import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;

public class DiaryInlineModel extends BaseModel {
  @ModelField(json = Contract.HEADER)
  private String mHeader;
  @ModelField(json = Contract.URL)
  private String mURL;
  @ModelField(json = Contract.AUTHOR)
  private String mAuthor;

  public static class Contract extends BaseModel.Contract {
    public static final String HEADER = "header";
    public static final String URL = "topicURL";
    public static final String AUTHOR = "author";
  }
}
