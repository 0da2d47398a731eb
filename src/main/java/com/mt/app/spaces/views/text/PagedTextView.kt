/*
 * Custom LinearLayout that shows one page of a PagedTextModel at a time, with back and further
 * buttons and a page counter such as 2/5. Both constructors inflate the same layout and style the
 * buttons identically. Nothing is displayed until setModel is called. setModel wires the buttons
 * to step model.currentPage, then renders through updateWithCurrentPage. The click handlers change
 * the model object that was passed in, so the model holds the current page and the view reads it
 * back on every step.
 */
package com.mt.app.spaces.views.text

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.text.PagedTextModel
import com.mt.app.spaces.views.base.ActiveAttachView
import com.mt.app.spaces.views.base.ButtonView
import java.util.Locale

class PagedTextView : LinearLayout
{
    private val textView: ActiveAttachView
    private val navigationContainer: LinearLayout
    private val pagesView: TextView
    private val backButton: ButtonView
    private val furtherButton: ButtonView
    
    // Inflates with this as parent and attachToRoot true, so the findViewById lookups below search
    // the inflated children. Every field must be assigned here because they are non-null vals.
    constructor(context: Context) : super(context)
    {
        LayoutInflater.from(context)
            .inflate(R.layout.paged_text_view, this, true)
        textView = findViewById(R.id.text)
        textView.setTextColor(R.color.colorBlack)
        navigationContainer = findViewById(R.id.text_navigation_container)
        pagesView = findViewById(R.id.pages)
        backButton = findViewById(R.id.back_text)
        backButton.setTextColor(R.color.grey_to_black)
        backButton.text = SpacesApp.s(R.string.back).lowercase(Locale.ROOT)
        backButton.makeThin()
        furtherButton = findViewById(R.id.further_text)
        furtherButton.setTextColor(R.color.grey_to_black)
        furtherButton.text = SpacesApp.s(R.string.further).lowercase(Locale.ROOT)
        furtherButton.makeThin()
    }
    
    // Same setup as the single-argument constructor, used when the view is inflated from XML with
    // attributes.
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    {
        LayoutInflater.from(context)
            .inflate(R.layout.paged_text_view, this, true)
        textView = findViewById(R.id.text)
        textView.setTextColor(R.color.colorBlack)
        navigationContainer = findViewById(R.id.text_navigation_container)
        pagesView = findViewById(R.id.pages)
        backButton = findViewById(R.id.back_text)
        backButton.setTextColor(R.color.grey_to_black)
        backButton.text = SpacesApp.s(R.string.back).lowercase(Locale.ROOT)
        backButton.makeThin()
        furtherButton = findViewById(R.id.further_text)
        furtherButton.setTextColor(R.color.grey_to_black)
        furtherButton.text = SpacesApp.s(R.string.further).lowercase(Locale.ROOT)
        furtherButton.makeThin()
    }
    
    val attachments: List<AttachModel>
        get() = textView.attachments
    
    fun setCustomAttachBackground(background: Int)
    {
        textView.setCustomAttachBackground(background)
    }
    
    fun setExternalPlaylist(externalPlaylist: Boolean)
    {
        textView.isExternalPlaylist = externalPlaylist
    }
    
    fun setModel(model: PagedTextModel)
    {
        // Pages are 1-based. When currentPage is outside 1..pages.size nothing is changed, and a
        // null pages list throws at the !! check.
        if(model.currentPage >= 1 && model.currentPage <= model.pages!!.size)
        {
            // With a single page the navigation row is hidden and no listeners are attached.
            if(model.pages!!.size > 1)
            {
                backButton.setOnClickListener {
                    // This bounds check keeps currentPage within 1..size, even though
                    // updateWithCurrentPage also hides the button at either end.
                    if(model.currentPage > 1)
                    {
                        model.currentPage--
                        updateWithCurrentPage(model)
                    }
                }
                furtherButton.setOnClickListener {
                    if(model.currentPage < model.pages!!.size)
                    {
                        model.currentPage++
                        updateWithCurrentPage(model)
                    }
                }
                navigationContainer.visibility = VISIBLE
            }
            else navigationContainer.visibility = GONE
            updateWithCurrentPage(model)
        }
    }
    
    private fun updateWithCurrentPage(model: PagedTextModel)
    {
        // Example: currentPage 3 of 5 shows "3/5" and pages[2], with both buttons visible. On page
        // 1 of 5 back is hidden, and on page 5 of 5 further is hidden.
        pagesView.text = "${model.currentPage}/" + model.pages!!.size
        textView.text = model.pages!![model.currentPage-1]
        if(model.currentPage == 1) backButton.visibility = GONE
        else backButton.visibility = VISIBLE
        if(model.currentPage == model.pages!!.size) furtherButton.visibility = GONE
        else furtherButton.visibility = VISIBLE
    }
}
