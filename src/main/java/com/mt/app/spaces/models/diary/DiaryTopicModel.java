/*
 * Models a shared diary topic. Community title, time, author, header and subject come from JSON
 * via @ModelField, while main attachments are parsed separately from the MainAttachWidget object.
 * pack and unpack write and read the same fields in the same order, followed by an attachment
 * count and each attachment, so the two must change together. display inflates a card with the
 * author line, time, header, subject and attachment views, hiding the parts that are empty.
 */
package com.mt.app.spaces.models.diary;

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

public class DiaryTopicModel extends BaseModel {
  @ModelField(json = Contract.COMM_TITLE) private String mCommTitle = null;
  @ModelField(json = Contract.TIME) private String mTime;
  @ModelField(json = Contract.AUTHOR) private String mAuthor;
  @ModelField(json = Contract.HEADER) private String mHeader;
  @ModelField(json = Contract.SUBJECT) private String mSubject;

  /**
   * Set only through setURL; neither the JSON mapping nor pack and unpack carry it.
   */
  private String mUrl;

  /**
   * setAttributes and unpack create a fresh list here, and pack and display read it directly, so
   * one of them must run before either is used.
   */
  private List<AttachModel> mMainAttaches;

  public DiaryTopicModel() {
    super();
  }

  public DiaryTopicModel(AbstractSerializedData stream, boolean exception) {
    super(stream, exception);
  }

  public DiaryTopicModel(JSONObject json) {
    super(json);
  }

  public DiaryTopicModel(String json) {
    super(json);
  }

  public DiaryTopicModel setURL(String url) {
    this.mUrl = url;
    return this;
  }

  @Override
  public DiaryTopicModel pack(AbstractSerializedData stream, int constructor) {
    super.pack(stream, constructor);
    // The stream order is time, community title, author, header, subject, then the attachment
    // count, and unpack reads in exactly this order.
    stream.writeString(mTime);
    stream.writeString(mCommTitle);
    stream.writeString(mAuthor);
    stream.writeString(mHeader);
    stream.writeString(mSubject);
    stream.writeInt32(mMainAttaches.size());
    for (AttachModel model : mMainAttaches) {
      model.pack(stream, 0);
    }
    return this;
  }

  @Override
  public DiaryTopicModel unpack(AbstractSerializedData stream, boolean readConstructor, boolean exception) {
    super.unpack(stream, readConstructor, exception);
    mTime = stream.readString(exception);
    mCommTitle = stream.readString(exception);
    mAuthor = stream.readString(exception);
    mHeader = stream.readString(exception);
    mSubject = stream.readString(exception);
    // factUnpack results that are null are dropped, so the list can end up shorter than the stored
    // count.
    mMainAttaches = new ArrayList<AttachModel>();
    int count = stream.readInt32(exception);
    for (int i = 0; i < count; i++) {
      AttachModel attach = AttachModel.factUnpack(stream, exception);
      if (attach != null) {
        mMainAttaches.add(attach);
      }
    }

    return this;
  }

  @Override
  public DiaryTopicModel setAttributes(JSONObject json) {
    super.setAttributes(json);
    // Resets the list so that calling setAttributes again does not add to earlier attachments.
    mMainAttaches = new ArrayList<AttachModel>();
    try {
      // The widget is parsed only when the key is present, not null and not an empty string; any
      // of those cases leaves the list empty.
      if (json.has("MainAttachWidget") && !json.isNull("MainAttachWidget") && !"".equals(json.getString("MainAttachWidget")))
        Toolkit.getAttachmentsFromMainWidget(json.getJSONObject("MainAttachWidget"), mMainAttaches);
    } catch (JSONException e) {
      Log.e("ERROR", "DIARY TOPIC MODEL " + e.toString());
    }
    return this;
  }

  @Override
  public View display(Context context) {
    View view = LayoutInflater.from(context).inflate(R.layout.diary_share, null);
    TextView tAuthor = view.findViewById(R.id.diary_author);
    TextView tTime = view.findViewById(R.id.diary_time);
    TextView tHeader = view.findViewById(R.id.diary_header);
    TextView tSubject = view.findViewById(R.id.diary_subject);
    StringBuilder authorString = new StringBuilder();
    // With a community title the line reads title then author in parentheses, so comm "Cooks" and
    // author "Ann" give "Cooks(Ann)"; otherwise only the author is shown.
    if (mCommTitle != null && !"".equals(mCommTitle)) {
      authorString.append(mCommTitle);
      authorString.append("(").append(mAuthor).append(")");
    } else {
      authorString.append(mAuthor);
    }
    tAuthor.setText(authorString.toString());
    tTime.setText(mTime);
    // Header and subject pass through Toolkit.processText, and a null or empty value hides its
    // view.
    if (mHeader != null && !"".equals(mHeader)) {
      tHeader.setText(Toolkit.processText(mHeader));
    } else {
      tHeader.setVisibility(View.GONE);
    }
    if (mSubject != null && !"".equals(mSubject)) {
      tSubject.setText(Toolkit.processText(mSubject));
    } else {
      tSubject.setVisibility(View.GONE);
    }
    // The attachment container is shown only when there is at least one attachment, and each
    // attachment adds its own view to it.
    if (mMainAttaches.size() > 0) {
      LinearLayout attachesContainer = view.findViewById(R.id.diary_attach_container);
      attachesContainer.setVisibility(View.VISIBLE);
      for (int i = 0; i < mMainAttaches.size(); i++) {
        attachesContainer.addView(mMainAttaches.get(i).display(context));
      }
    }
    return view;
  }

  public static class Contract extends BaseModel.Contract {
    public static final String COMM_TITLE = "comm";
    public static final String TIME = "time";
    public static final String AUTHOR = "author";
    public static final String HEADER = "header";
    public static final String SUBJECT = "subject";
  }
}
