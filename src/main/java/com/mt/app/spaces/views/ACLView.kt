/*
 * Lists access options as radio buttons and tracks which option type is selected. fill rebuilds
 * the list each call and checks the button whose type matches the given option. Each button's
 * click handler stores its type and unchecks the other buttons in the container. Callers read the
 * selection from currentType, which fill sets first and clicks then change.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.models.acl.ACLEditorModel
import com.mt.app.spaces.views.base.RightRadioButton
import java.io.IOException

class ACLView : LinearLayout {
    /**
     * Selected option type; it stays 0 until fill runs.
     */
    var currentType = 0
        private set
    private lateinit var mAnotherACLContainer: LinearLayout
    private var mAnotherLinksShowed = false

    /**
     * Both constructors inflate acl_view into this view, and the buttons are added to its
     * another_access child.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.acl_view, this, true)
        mAnotherACLContainer = findViewById<LinearLayout>(R.id.another_access)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.acl_view, this, true)
        mAnotherACLContainer = findViewById<LinearLayout>(R.id.another_access)
    }

    fun fill(acls: List<ACLEditorModel.ACLGroupModel>, currentACL: ACLEditorModel.ACLGroupModel) {
        currentType = currentACL.type
        // Clearing first makes repeated fill calls replace the buttons instead of appending to
        // them.
        mAnotherACLContainer.removeAllViews()
        for (model in acls) {
            var icon: Drawable? = null
            // If the icon throws IOException, the error is printed and the button is built with a
            // null icon.
            try {
                icon = model.iconDrawable
            } catch (e: IOException) {
                e.printStackTrace()
            }
            val radio = RightRadioButton(context, model.type, icon, model.caption)
            radio.setOnClick {
                mAnotherLinksShowed = false
                currentType = model.type
                var i = 0
                val childCount = mAnotherACLContainer.childCount
                while (i < childCount) {
                    val childAt = mAnotherACLContainer.getChildAt(i)
                    val btn = if (childAt is RightRadioButton) childAt else null
                    // Children that are not RightRadioButton are skipped. Buttons with the clicked
                    // type are left as they are, so the clicked one stays checked.
                    if (btn != null && btn.getCheckId() != model.type) {
                        btn.setChecked(false)
                    }
                    i++
                }
            }
            // Every option whose type equals currentACL.type starts checked, so two options
            // sharing that type would both be checked.
            if (model.type == currentType) radio.setChecked(true)
            radio.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            mAnotherACLContainer.addView(radio)
        }
    }
}
