/*
 * Shows one file page: a FilePageView for the file, an optional location bar built from the
 * launching intent, and, when the model's commentType is positive, a comments list fragment paired
 * with a comment input fragment. The FilePageModel arrives as the "file" parcelable.
 * Pull-to-refresh and the companion start methods fetch a fresh model through FilesController and
 * pass it to updateWithFile, which rebinds the view and rebuilds both fragments. Between onCreate
 * and onDestroy the activity listens for ACTION_PLAY_MUSIC and hands the comment list's playlist
 * to AudioCenter. A location click closes the activity with RESULT_LOCATION_BACK and the chosen
 * dir_id.
 */
package com.mt.app.spaces.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.models.files.FileWithURL
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.views.LocationView
import com.mt.app.spaces.views.files.FilePageView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout

class FileActivity : AppActivity(), Observation.OnActionListener {
    private var mFragment: CommentsFragment? = null
    private var textarea: CommentsFragment.CommentTextareaFragment? = null

    private var filePageModel: FilePageModel? = null

    private var mFileWidget: FilePageView? = null
    private var mLocationContainer: LinearLayout? = null
    private var mFormContainer: FrameLayout? = null

    private var mSwipyRefreshLayout: SwipyRefreshLayout? = null

    /**
     * Setting this to true also stops the refresh spinner at once; setting it to false only stores
     * the flag.
     */
    var cancelSwipe: Boolean = false
        set(value) {
            field = value
            if (value) {
                mSwipyRefreshLayout?.isRefreshing = false
            }
        }

    /**
     * Replaces whatever the location container holds, and a null list just clears it. Nothing
     * happens before onCreate has looked up the container.
     */
    private fun addLocation(items: ArrayList<LocationView.LocationItem>?) {
        if (mLocationContainer != null) {
            mLocationContainer!!.removeAllViews()
            if (items != null) {
                val locationView = LocationView(this, items, LocationView.LOCATION_TYPE.LOCATION_BAR, true)
                // Clicking a location item returns the chosen directory to the caller
                locationView.setClickCommand { dirId: Int ->
                    val data = Intent()
                    data.putExtra("dir_id", dirId)
                    setResult(RESULT_LOCATION_BACK, data)
                    finish()
                }

                mLocationContainer!!.addView(locationView)
            }
        }
    }

    /**
     * Needs filePageModel to be set. Builds a new CommentsFragment from the model's comment type,
     * outer id and read URL, plus a new input fragment, and replaces both containers, so each call
     * discards the previous comment fragments.
     */
    private fun runFragment() {
        val listFragment = CommentsFragment()

        listFragment.arguments = bundleOf(
            "type" to filePageModel!!.commentType,
            "id" to filePageModel!!.outerId,
            "list_type" to filePageModel!!.commentType,
            "header_type" to CommentsFragment.TYPE.FILE,
            "url" to filePageModel!!.readURL,
            "external_playlist_processing" to true
        )

        mFragment = listFragment

        textarea = CommentsFragment.CommentTextareaFragment()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.form_container, textarea!!, FRAGMENT_FORM)
            .commit()

        mFragment?.let { fragment ->
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, FRAGMENT_LIST)
                .commit()

            // Hands the list fragment the form container and the input fragment created above, so
            // both must be assigned before this call.
            fragment.setFormContainer(mFormContainer, textarea)
        }
    }

    /**
     * Called with refresh results, and by start when the caller is already a FileActivity. If the
     * file widget is gone after onDestroy, the model is stored but nothing is redrawn or rebuilt.
     */
    fun updateWithFile(model: FilePageModel) {
        filePageModel = model

        mFileWidget?.let { widget ->
            widget.setModel(model)

            runFragment()
        }
    }

    override fun onAction(id: Int, vararg args: Any?) {
        if (id == Observation.ACTION_PLAY_MUSIC) {
            // The first argument must be a MusicTrackModel; any other type throws a
            // ClassCastException here.
            val track = args[0] as MusicTrackModel

            // Only the foreground activity reacts. When no activity is current, the most recently
            // active one takes the event, so other open screens listening for it do not also start
            // playback.
            if (this == SpacesApp.getInstance().currentActivity || SpacesApp.getInstance().currentActivity == null && this == SpacesApp.getInstance().lastActivity) {
                // The playlist comes from the comment list, so this requires mFragment, which only
                // runFragment creates.
                AudioCenter.getInstance().playerPlaylist = mFragment!!.getPlaylistFromMessageList()

                AudioCenter.getInstance().toggle(track)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        filePageModel = intent.getParcelableExtra("file")

        // Without a file model there is nothing to show, so the activity closes before registering
        // the listener or inflating the layout.
        if (filePageModel == null) {
            finish()

            return
        }

        // Paired with removeListener in onDestroy.
        Observation.getInstance()
            .addListener(this, Observation.ACTION_PLAY_MUSIC)

        setContentView(R.layout.activity_file)

        val swipeRefreshLayout = findViewById<SwipyRefreshLayout>(R.id.fileRefresh)
        val activity = this

        swipeRefreshLayout.setOnRefreshListener {
            // Reload the file page and show the fresh data
            FilesController.getFilePage(
                activity.filePageModel!!.type,
                activity.filePageModel!!.readURL!!,
                { model: FilePageModel ->
                    SpacesApp.runUI {
                        // No error callback is passed, so the spinner stops here on success or
                        // through cancelSwipe.
                        swipeRefreshLayout.isRefreshing = false
                        activity.updateWithFile(model)
                    }
                },
                null
            )
        }

        mSwipyRefreshLayout = swipeRefreshLayout

        mFileWidget = findViewById(R.id.file_widget)
        // The widget shows the intent's model immediately; comments are loaded only when
        // commentType is positive.
        mFileWidget!!.setModel(filePageModel!!)

        mLocationContainer = findViewById(R.id.location_container)
        addLocation(intent.getParcelableArrayListExtra("location_items"))

        mFormContainer = findViewById(R.id.form_container)

        if (filePageModel!!.commentType > 0) {
            runFragment()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters the play listener and drops view and fragment references.
        Observation.getInstance().removeListener(this)

        mFileWidget = null
        mFormContainer = null
        mLocationContainer = null

        mFragment = null
        textarea = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val fileWithUrl = intent.getParcelableExtra<FileWithURL?>("file_with_url")

        // Only reload when a different file was requested
        if (fileWithUrl != null && !(fileWithUrl.type == filePageModel!!.type && fileWithUrl.outerId == filePageModel!!.outerId)) {
            // Uses the location items of the intent that first started this activity, because
            // getIntent is not replaced here. Since the context is this FileActivity, the fetch
            // ends in updateWithFile rather than a new launch.
            start(this, fileWithUrl, getIntent().getParcelableArrayListExtra("location_items"))
        }
    }

    override fun onPause() {
        super.onPause()

        // Asks the input form to hide the keyboard when the screen leaves the foreground.
        if (textarea != null) {
            Observation.getInstance()
                .post(Observation.KEYBOARD_HIDE, textarea)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the download-file case is handled. The command from getCommandAfterGranted, if any,
        // runs once the first requested permission is granted.
        if (requestCode == Const.PERMISSION_CASE.DOWNLOAD_FILE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCommandAfterGranted(requestCode)?.execute()
        }
    }

    companion object {
        /**
         * Result code sent together with a dir_id extra when a location item is picked.
         */
        const val RESULT_LOCATION_BACK: Int = 10

        private const val FRAGMENT_FORM: String = "form"
        private const val FRAGMENT_LIST: String = "list"

        /**
         * When the caller is an AppActivity, its progress dialog stays up while the page loads and
         * is hidden on both success and failure. On success the flow continues with the model
         * overload.
         */
        fun start(
            context: Context,
            type: Int,
            url: String,
            items: ArrayList<LocationView.LocationItem>?
        ) {
            if (context is AppActivity) {
                context.showProgressDialog()
            }

            FilesController.getFilePage(
                type,
                url,
                { model: FilePageModel ->
                    if (context is AppActivity) {
                        context.hideProgressDialog()
                    }

                    start(context, model, items)
                },
                {
                    if (context is AppActivity) {
                        context.hideProgressDialog()
                    }
                }
            )
        }

        /**
         * When called from a FileActivity, the page is updated in place. Otherwise the model and
         * any location items go into extras and start a new screen, through the SharedZoneActivity
         * launcher or a plain intent. Both paths run through SpacesApp.runUI.
         */
        @JvmStatic
        fun start(
            context: Context,
            fileModel: FilePageModel,
            items: ArrayList<LocationView.LocationItem>?
        ) {
            if (context is FileActivity) {
                SpacesApp.runUI { context.updateWithFile(fileModel) }
            } else {
                SpacesApp.runUI {
                    val extras = Bundle()
                    extras.putParcelable("file", fileModel)

                    if (items != null) {
                        extras.putParcelableArrayList("location_items", items)
                    }

                    if (context is SharedZoneActivity) {
                        context.lookFileFromSZ.launch(extras)
                    } else {
                        val intent = Intent(context, FileActivity::class.java)
                        intent.putExtras(extras)
                        // NEW_TASK allows the launch from a context that is not an activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                }
            }
        }

        /**
         * fileURL must be non-null; its type and URL go through the fetching overload.
         */
        fun start(context: Context, fileModel: FileWithURL, items: ArrayList<LocationView.LocationItem>?) {
            start(context, fileModel.type, fileModel.fileURL!!, items)
        }
    }
}
