/*
 * A yes/no prompt: it inflates a layout holding a question text and two ButtonViews, colours the
 * yes and no buttons from different colour resources, and lets callers set the question, each
 * button's label and each button's click listener.
 */
package com.mt.app.spaces.views.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;

public class ChoiceView extends LinearLayout {
    private TextView mQuestionView;
    private ButtonView mYesButton;
    private ButtonView mNoButton;

    private boolean centered = false;

    public ChoiceView(Context context) {
        super(context);
        init();
    }

    public ChoiceView(Context context, String question) {
        super(context);
        init();
        this.mQuestionView.setText(question);
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.choice_view, this, true);
        mQuestionView = findViewById(R.id.question);
        this.mYesButton = findViewById(R.id.yes_button);
        this.mYesButton.setTextColor(R.color.button_view, false);

        this.mNoButton = findViewById(R.id.no_button);
        this.mNoButton.setTextColor(R.color.button_view_gray, false);
    }

    /**
     * Takes a CharSequence, so styled text can be passed here, unlike the String constructor.
     */
    public void setQuestion(CharSequence question) {
        this.mQuestionView.setText(question);
    }

    public void setYesAction(View.OnClickListener listener) {
        // The listener is attached to the whole ButtonView, not to its inner label.
        this.mYesButton.setOnClickListener(listener);
    }

    public void setNoAction(View.OnClickListener listener) {
        this.mNoButton.setOnClickListener(listener);
    }

    public void setYesText(String str) {
        // Goes through ButtonView.setText, so null or empty text hides the button's label rather
        // than showing a blank one.
        this.mYesButton.setText(str);
    }

    public void setNoText(String str) {
        this.mNoButton.setText(str);
    }
}
