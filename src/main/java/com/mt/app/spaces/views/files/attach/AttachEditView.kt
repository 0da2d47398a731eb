/*
 * A fixed-size tile for an attachment being edited: a preview wrapper, an overlay, a circular
 * upload progress bar, an error label that serves as a retry button, and a delete button. The init
 * block inflates the layout and looks up the child views. One of the two setModel overloads then
 * binds the tile, and the preview is built on the UI thread through the generateEditPreview hook,
 * which subclasses override. The upload callbacks switch the overlay, progress bar and error
 * label, and setProgressToBar turns a byte count into a percentage.
 */
package com.mt.app.spaces.views.files.attach

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AnimationTools
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Uploader
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.containers.AttachmentsContainer
import com.mt.app.spaces.views.drawables.CircularProgressDrawable

import java.lang.ref.WeakReference

import kotlin.math.ceil

open class AttachEditView(context: Context) : RelativeLayout(context) {
    /**
     * Exposed as a plain field to Java callers. It is null until setModel(AttachModel) runs, and
     * the container overload leaves it null, so the mModel!! uses below throw on a tile bound that
     * way.
     */
    @JvmField
    protected var mModel: AttachModel? = null
    /**
     * Held weakly so the tile does not keep the container alive; if the container has been
     * collected, get() returns null and the delete click does nothing.
     */
    private var containerRef = WeakReference<AttachmentsContainer?>(null)

    private val mPreview: RelativeLayout
    protected val mOverlay: ImageView
    private val mErrorView: TextView
    protected val mDeleteButton: AppCompatImageView
    protected val mProgressBar: ProgressBar

    init {
        LayoutInflater.from(getContext())
                .inflate(R.layout.attach_edit_view, this, true)

        // The base tile is square; subclass init blocks run after this one and can replace these
        // params.
        layoutParams = ViewGroup.LayoutParams(EDIT_SIDE, EDIT_SIDE)

        // The bar comes back hidden and determinate with max 100, ready for onUploadStart or
        // setProgressToBar to show it.
        mProgressBar = createProgressBar(findViewById(R.id.progress), 0x40FFFFFF)
        mPreview = findViewById(R.id.wrapper)
        mOverlay = findViewById(R.id.overlay)
        mErrorView = findViewById(R.id.error)
        mDeleteButton = findViewById(R.id.delete)

    }


    fun setUploader(uploader: Uploader) {
        // A retry click uploads the current model again.
        mErrorView.setOnClickListener{ uploader.upload(mModel!!) }
    }

    open fun setPreview() {}

    /**
     * A current of 0 only shows the bar. Other values show it, leave indeterminate mode and set
     * the percentage.
     */
    fun setProgressToBar(current: Int, total: Int) {
        if (current == 0) {
            if (mProgressBar.visibility != VISIBLE)
                mProgressBar.visibility = VISIBLE
            mProgressBar.isIndeterminate = false
        } else {
            if (mProgressBar.visibility != VISIBLE)
                mProgressBar.visibility = VISIBLE

            if (mProgressBar.isIndeterminate)
                mProgressBar.isIndeterminate = false

            // The percentage is rounded up, so current 1 of total 3 gives 33.33 and then 34; the
            // blink starts only at exactly 100 and is cleared by the fail and success callbacks.
            mProgressBar.progress = ceil((current*100f/total).toDouble()).toInt()
            if (mProgressBar.progress == 100)
                mProgressBar.startAnimation(AnimationTools.blink())

        }

    }

    /**
     * Changes views directly, unlike the fail and success callbacks, which post through
     * SpacesApp.runUI.
     */
    fun onUploadStart() {
        mOverlay.visibility = VISIBLE
        mErrorView.visibility = GONE
        mProgressBar.visibility = VISIBLE
    }

    fun onUploadFail(e: LoadException) {
        SpacesApp.runUI{
            // A repeatable error keeps the tile and shows the error label as the retry target. Any
            // other error asks the model to remove this tile.
            if (e.isRepeatable) {
                mErrorView.visibility = VISIBLE
                mProgressBar.clearAnimation()
                mProgressBar.visibility = GONE
            }
            else
                mModel!!.removeEditView(this)
        }
    }

    fun onUploadSuccess() {
        SpacesApp.runUI {
            // The error label is left as it is here; onUploadStart is what hides it.
            mOverlay.visibility = GONE
            mProgressBar.clearAnimation()
            mProgressBar.visibility = GONE
        }
    }

    /**
     * The hook that subclasses use to put their preview into the wrapper; the base tile adds
     * nothing.
     */
    protected open fun generateEditPreview(view: RelativeLayout){}

    /** For a tile that only shows the attachment: no delete button. */
    fun hideDelete() {
        mDeleteButton.visibility = GONE
    }

    fun setModel(model: AttachModel) {
        mModel = model
        // The preview is built later on the UI thread, after mModel is already set, so subclass
        // setPreview can read it.
        SpacesApp.runUI { generateEditPreview(mPreview) }
        mDeleteButton.setOnClickListener{
            model.removeEditView(this)
        }

    }

    /**
     * Binds to a container without any model; delete then calls removeDummy on the container.
     */
    fun setModel(container: AttachmentsContainer) {
        containerRef = WeakReference(container)

        SpacesApp.runUI { generateEditPreview(mPreview) }
        mDeleteButton.setOnClickListener{
            containerRef.get()?.removeDummy()
        }

    }

    companion object {
        /**
         * The same value is used for both the width and the height of base tiles.
         */
        @JvmField
        val EDIT_SIDE = Toolkit.dp(64f)

        /**
         * Changes and returns the same bar. The progress and indeterminate states each get their
         * own drawable instance in the given color.
         */
        fun createProgressBar(progressBar: ProgressBar, color: Int): ProgressBar {
            progressBar.max = 100
            progressBar.progress = 0
            progressBar.isIndeterminate = false
            progressBar.progressDrawable = CircularProgressDrawable(color)
            progressBar.setIndeterminateDrawable(CircularProgressDrawable(color))
            progressBar.visibility = GONE
            return progressBar
        }

    }

}
