/*
 * Plays a pageable list of videos in a ViewPager2 whose page numbers are absolute indexes in the
 * whole result. Only a window of that result is held: mList starts at index mOffset. Selecting a
 * page starts its video and, near either end of the window, loads the next or previous block
 * through FilesController, which grows or shifts the window. After each change the window, count
 * and current page are written back to VideoGalleryViewModel. onCreateView rebuilds the fields
 * from the model and uses the arguments only before it is first seeded. mPlaying tracks the one
 * VideoView that pause and page changes act on.
 */
package com.mt.app.spaces.activities.video_player.fragments

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.models.files.VideoModel
import kotlin.math.max

/**
 * The video gallery: one video a page, the current one playing in the resolution chosen last
 * ("current_resolution", lowered to the best there is). Arguments as for the picture gallery:
 * "urls" (the loaded videos), "pos", "offset", "count", "api_params" (to load more with
 * files/getFiles while paging) and "from_native_file". The state lives in VideoGalleryViewModel
 * so it outlives a rotation.
 */
class VideoGalleryFragment : Fragment() {
    /**
     * Scoped to this fragment, so ViewModelProvider returns the same instance after a
     * configuration change.
     */
    private val model: VideoGalleryViewModel by lazy { ViewModelProvider(this).get(VideoGalleryViewModel::class.java) }
    private var mPager: ViewPager2? = null
    /**
     * Loaded window of videos: mList[i] is page mOffset + i.
     */
    private var mList: ArrayList<VideoModel> = ArrayList()
    private var mOffset = 0
    /**
     * Total as reported; zero or less means unknown, and the title then counts the window instead.
     */
    private var mCount = 0
    private var mApiParams: ApiParams? = null
    /**
     * Set while a load runs, so page changes do not start a second one; it is cleared once the
     * answer is handled, whether or not videos came.
     */
    private var mUpdating = false
    /**
     * The VideoView that pause and the next page change pause; null when none.
     */
    private var mPlaying: VideoView? = null

    val currentVideo: VideoModel?
        get() = model.getCurrentVideo()

    /**
     * The address of the current video in the chosen resolution.
     */
    val videoUrl: String?
        get() {
            val video = currentVideo ?: return null
            if (video.resolutions.isEmpty()) return null
            // The stored resolution index is capped at the last one: a preference of 2 with two
            // resolutions uses index 1.
            val index = SpacesApp.getInstance().sharedPreferences.getInt("current_resolution", 0).coerceAtMost(video.resolutions.size - 1)
            return video.resolutions[index].link
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments ?: return
        // The arguments seed the model only the first time; after a rotation the model already
        // holds the list and is left as it is.
        if (model.videoList.value == null) {
            model.setVideoList(args.getParcelableArrayList("urls") ?: ArrayList())
            model.setOffset(args.getInt("offset", 0))
            model.setCount(args.getInt("count", 0))
            // The pager works in absolute positions, so the list index is shifted by the offset:
            // pos 2 with offset 30 is page 32.
            model.setCurrentItem(args.getInt("pos", 0) + args.getInt("offset", 0))
            model.setApiParams(args.getParcelable("api_params"))
            model.setFromNativePage(args.getBoolean("from_native_file", false))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.video_gallery, container, false)
        val args = arguments
        // Once the model is seeded each value comes from it, otherwise from the arguments.
        mList = model.videoList.value ?: args?.getParcelableArrayList("urls") ?: ArrayList()
        // takeIf keeps the model's offset only when the list is seeded; a null offset there also
        // falls back to the arguments.
        mOffset = model.offset.value.takeIf { model.videoList.value != null } ?: (args?.getInt("offset", 0) ?: 0)
        mCount = model.count.value.takeIf { model.videoList.value != null } ?: (args?.getInt("count", 0) ?: 0)
        mApiParams = model.apiParams.value ?: args?.getParcelable("api_params")
        val current = if (model.videoList.value != null) model.currentItem.value else (args?.getInt("pos", 0) ?: 0) + mOffset

        mPager = v.findViewById<ViewPager2>(R.id.pager).also { pager ->
            pager.adapter = VideosAdapter()
            pager.setCurrentItem(current, false)
            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Each page change stores the page, retitles, moves playback to that page and
                // checks whether a neighbouring block is needed.
                override fun onPageSelected(position: Int) {
                    model.setCurrentItem(position)
                    setTitle(position)
                    playAt(position)
                    loadMore(position)
                }
            })
        }
        setTitle(current)
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Playback stops with the view, and the pager reference is dropped so later callbacks find
        // no pager.
        mPlaying?.stopPlayback()
        mPlaying = null
        mPager = null
    }

    private fun setTitle(position: Int) {
        // Position 31 with a count of 120 shows 32, the "from" string, then 120; with no positive
        // count the window size stands in.
        activity?.title = "${position + 1} ${getString(R.string.from)} ${if (mCount <= 0) mList.size else mCount}"
    }

    /**
     * Pages before mOffset or past the window have no video: with offset 30, page 10 maps to index
     * −20 and gives null.
     */
    private fun videoAt(position: Int): VideoModel? = mList.getOrNull(position - mOffset)

    private fun playAt(position: Int) {
        // The previous video pauses first. If the page's holder is not bound yet nothing starts
        // here, and its prepared listener starts it once ready because it is the current page.
        mPlaying?.pause()
        // ViewPager2 keeps its pages in a RecyclerView as its first child, so the holder is looked
        // up there.
        val recycler = mPager?.getChildAt(0) as? RecyclerView ?: return
        val holder = recycler.findViewHolderForAdapterPosition(position) as? VideoHolder ?: return
        holder.play()
    }

    private fun loadMore(position: Int) {
        val params = mApiParams ?: return
        if (mUpdating) return
        // Forward: more videos exist and the page is within PRELOAD_EDGE of the window's end. With
        // offset 0, 30 loaded and a count of 100, pages 25 to 29 load 30 more starting at 30.
        if (mOffset + mList.size < mCount && position - mOffset > mList.size - 1 - PRELOAD_EDGE) {
            mUpdating = true
            FilesController.getVideos(params, mOffset + mList.size, LIMIT) { videos, _, count ->
                SpacesApp.runUI {
                    if (videos != null) {
                        mList.addAll(videos)
                        // A non-positive count in the answer keeps the known total.
                        if (count > 0) mCount = count
                        model.setVideoList(mList)
                        model.setCount(mCount)
                        // After the add, offset + size − new count is the old end of the window,
                        // so new pages go there: 0 + 60 − 30 = 30.
                        mPager?.adapter?.notifyItemRangeInserted(mOffset + mList.size - videos.size, videos.size)
                    }
                    mUpdating = false
                }
            }
        } else if (mOffset > 0 && position - mOffset < PRELOAD_EDGE) {
            mUpdating = true
            // Backward: the page is within PRELOAD_EDGE of the window's start and videos exist
            // before it. The block starts at most LIMIT back and not below 0: offset 40 gives o =
            // 10 and asks for 30, and offset 12 gives o = 0 and asks for 12.
            val o = max(mOffset - LIMIT, 0)
            FilesController.getVideos(params, o, mOffset - o) { videos, _, _ ->
                SpacesApp.runUI {
                    if (videos != null) {
                        val oldOffset = mOffset
                        // Prepending and lowering the offset by the same amount keeps the item
                        // count, so pages keep their numbers.
                        mList.addAll(0, videos)
                        mOffset = o
                        model.setVideoList(mList)
                        model.setOffset(mOffset)
                        // When exactly the asked number came, only those existing blank pages
                        // changed; a shorter answer changes the item count, so the whole set is
                        // redone.
                        if (videos.size == oldOffset - o) mPager?.adapter?.notifyItemRangeChanged(o, videos.size)
                        else mPager?.adapter?.notifyDataSetChanged()
                    }
                    mUpdating = false
                }
            }
        }
    }

    fun pause() {
        // Pauses the current video, which stays mPlaying.
        mPlaying?.pause()
    }

    /**
     * Keeps the playing page filling the screen after a rotation.
     */
    fun resize(newConfig: Configuration) {
        // Every page is rebound, which sets its video source again.
        mPager?.adapter?.notifyDataSetChanged()
    }

    private inner class VideosAdapter : RecyclerView.Adapter<VideoHolder>() {
        /**
         * The blank pages before the window are counted too, so page numbers stay absolute.
         */
        override fun getItemCount() = mList.size + mOffset

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.video_page, parent, false)
            return VideoHolder(v)
        }

        override fun onBindViewHolder(holder: VideoHolder, position: Int) {
            holder.bind(videoAt(position), position)
        }

        override fun onViewRecycled(holder: VideoHolder) {
            // A page leaving the recycler stops its player.
            holder.release()
        }
    }

    private inner class VideoHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val videoView: VideoView = view.findViewById(R.id.video)
        private val progress: ProgressBar = view.findViewById(R.id.progress)
        private val title: TextView = view.findViewById(R.id.title)
        private var video: VideoModel? = null
        private var position = 0

        fun bind(video: VideoModel?, position: Int) {
            this.video = video
            this.position = position
            title.text = video?.title ?: ""
            progress.visibility = View.VISIBLE
            // Each bind attaches a new MediaController anchored to the video.
            videoView.setMediaController(MediaController(videoView.context).also { it.setAnchorView(videoView) })
            videoView.setOnPreparedListener {
                progress.visibility = View.GONE
                // Only the page that is current when preparing ends starts; neighbour pages stay
                // stopped until play is called.
                if (mPager?.currentItem == this.position) videoView.start()
            }
            // Returning true tells VideoView the error is handled, so the toast takes the place of
            // its own error dialog.
            videoView.setOnErrorListener { _, _, _ ->
                progress.visibility = View.GONE
                SpacesApp.getInstance().showToast(R.string.video_error, android.widget.Toast.LENGTH_SHORT)
                true
            }
            // A blank page (null video), a video with no resolutions or one with no link keeps the
            // spinner showing and loads nothing.
            val resolutions = video?.resolutions ?: return
            if (resolutions.isEmpty()) return
            val index = SpacesApp.getInstance().sharedPreferences.getInt("current_resolution", 0).coerceAtMost(resolutions.size - 1)
            val link = resolutions[index].link ?: return
            videoView.setVideoURI(Uri.parse(link))
            // If this is the current page it becomes mPlaying, so pause reaches it.
            if (mPager?.currentItem == position) mPlaying = videoView
        }

        fun play() {
            // Called when a page is selected after it was bound.
            mPlaying = videoView
            videoView.start()
        }

        fun release() {
            // mPlaying is cleared only if it is this player, so a recycled neighbour cannot drop
            // the current one.
            if (mPlaying == videoView) mPlaying = null
            videoView.stopPlayback()
        }
    }

    companion object {
        private const val LIMIT = 30
        /**
         * Distance from the window's edge, in pages, at which the next block is fetched.
         */
        private const val PRELOAD_EDGE = 5
    }
}
