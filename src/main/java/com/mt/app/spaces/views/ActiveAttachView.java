/*
 * Renders text that may contain embedded attachment blocks of the form script type="spaces/file"
 * holding JSON. setText walks the text from left to right. It adds a text view for each stretch of
 * plain text and an AttachmentsWrapper for each block, keeping their original order. Each parsed
 * attachment is also collected for getAttachments. setTextColor and setExternalPlaylist take
 * effect only on later setText calls.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.models.files.attach.AttachModel;
import com.mt.app.spaces.views.containers.AttachmentsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveAttachView extends LinearLayout {

	/**
	 * Copied onto each attachment model when setText builds it.
	 */
	protected boolean mExternalPlaylist = false;
	Context mContext;
	private List<AttachModel> mAttaches;
	/**
	 * A value of 0 means no colour was set, so the text views keep their default colour.
	 */
	private int textColor = 0;

	public ActiveAttachView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public ActiveAttachView(Context context, double k) {
		super(context);
		this.mContext = context;
		init();
	}

	public ActiveAttachView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.mContext = context;
		init();
	}

	public ActiveAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public void setExternalPlaylist(boolean externalPlaylist) {
		mExternalPlaylist = externalPlaylist;
	}

	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
	}

	public void setText(String text) {
		// Every call clears the old children and replaces the attachment list, so calling it again
		// rebuilds the view from scratch.
		this.init();
		this.removeAllViews();

		mAttaches = new ArrayList<>();

		if (text.contains("<script type=\"spaces/file\">")) {
			// Marks the index just past the last consumed closing tag, where the next search and
			// the next text segment begin.
			int offset = 0;

			while (true) {

				int start = text.indexOf("<script type=\"spaces/file\">", offset);
				int stop = text.indexOf("</script>", start);

				if (start == -1 || stop == -1) {
					break;
				}

				// The opening tag is 27 characters long. For "ab" followed by a block, start goes
				// from 2 to 29, and the JSON runs from 29 up to stop.
				start += "<script type=\"spaces/file\">".length();

				String json_string = text.substring(start, stop);

				AttachModel attachFromMail = null;
				try {
					JSONObject json = new JSONObject(json_string);
					attachFromMail = Toolkit.getAttachmentFromMail(json.getJSONObject("attach"));
				} catch (JSONException e) {
					Log.e("ERROR", "BAD ACTIVE ATTACH " + e.toString());
					// Parsing stops at the first bad block. offset still points before that block,
					// so the tail step below renders the rest, block included, as plain text.
					break;
				}

				// Text between the previous attachment and this one
				String tempString = text.substring(offset, start - "<script type=\"spaces/file\">".length());

				if (!TextUtils.isEmpty(tempString)) {
					UpdateDrawableTextView p1 = new UpdateDrawableTextView(mContext);
					if (textColor != 0) {
						p1.setTextColor(textColor);
					}
					p1.setMovementMethod(LinkMovementMethod.getInstance());
					p1.setText(Toolkit.prepareTextForView(tempString, p1));
					this.addView(p1);
				}

				attachFromMail.setExternalPlaylist(mExternalPlaylist);
				AttachmentsWrapper attachesWrapper = new AttachmentsWrapper(mContext);
				// Each attachment gets its own wrapper, so attachments stay interleaved with their
				// text in document order.
				attachesWrapper.setList(Collections.singletonList(attachFromMail), Collections.emptyList());

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// This adds a 2dp gap below each attachment.
				lp.setMargins(0, 0, 0, Toolkit.dpToPx(2));

				attachesWrapper.setLayoutParams(lp);
				this.addView(attachesWrapper);

				mAttaches.add(attachFromMail);

				// The closing tag is 9 characters long, so offset lands on the first character
				// after the block.
				offset = stop + "</script>".length();
			}
			// This handles text after the last block. If the text ends with a closing tag, offset
			// equals the length and nothing is added.
			if (offset < text.length()) {
				String tempString = text.substring(offset);

				if (!TextUtils.isEmpty(tempString)) {
					UpdateDrawableTextView p1 = new UpdateDrawableTextView(mContext);
					if (textColor != 0) {
						p1.setTextColor(textColor);
					}
					p1.setMovementMethod(LinkMovementMethod.getInstance());
					p1.setText(Toolkit.prepareTextForView(tempString, p1));
					this.addView(p1);
				}
			}

		} else {
			// With no block at all, the whole text becomes a single text view and the attachment
			// list stays empty.
			UpdateDrawableTextView p1 = new UpdateDrawableTextView(mContext);
			if (textColor != 0) {
				p1.setTextColor(textColor);
			}
			p1.setMovementMethod(LinkMovementMethod.getInstance());
			p1.setText(Toolkit.prepareTextForView(text, p1));
			this.addView(p1);
		}
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * Returns the list built by the latest setText, or null if setText has never been called.
	 */
	public List<AttachModel> getAttachments() {
		return mAttaches;
	}
}
