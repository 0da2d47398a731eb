package com.mt.app.spaces.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TabWidget

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.EmojiPagerAdapter
import com.mt.app.spaces.adapters.EmojiPagerAdapter.KeyClickListener
import com.mt.app.spaces.classes.Emoji
import com.mt.app.spaces.classes.EmojiCategory
import com.mt.app.spaces.classes.ThreadPool
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.text.StickerCategoryModel
import com.mt.app.spaces.models.text.StickerModel

import org.json.JSONArray
import org.json.JSONException
import java.util.Collections

class EmojiView : TabHost, TabHost.TabContentFactory {
    private var mFrame: FrameLayout? = null
    private var mTabs: TabWidget? = null
    private var mProgressBar: ProgressBar? = null
    private var mLinear: LinearLayout? = null
    @Volatile
    private var mEmojiCollection: MutableList<EmojiCategory> = ArrayList()
    @Volatile
    private var mStickersCategories: MutableList<StickerCategoryModel> = Collections.synchronizedList(ArrayList())
    /**
     * Bound to the main looper, so tabs found in the background are added on the UI thread, as
     * Android views require.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set from the context by the first two constructors only when the context implements
     * KeyClickListener, otherwise it stays null.
     */
    private var mKeyClickListener: KeyClickListener? = null

    @SuppressLint("InflateParams")
    override fun createTabContent(tag: String): View {
        return if (TAB_EMOJI == tag) {
            // The emptiness check keeps a second creation of the emoji content from adding every
            // emoji category twice.
            if (mEmojiCollection.isEmpty()) mEmojiCollection.addAll(Emoji.getAll())
            val root = LayoutInflater.from(context).inflate(R.layout.emoji_view, mFrame, false) as ViewGroup
            val pager = root.findViewById<SpacViewPager>(R.id.emoticons_pager)
            pager.offscreenPageLimit = 3
            pager.adapter = EmojiPagerAdapter(pager.context, mEmojiCollection, mKeyClickListener!!)
            val tabStrip = root.findViewById<PagerSlidingTabStrip>(R.id.pager_tabs)
            tabStrip.setViewPager(pager)
            root
        } else {
            val grid = GridView(context)
            grid.setBackgroundColor(Color.WHITE)
            grid.columnWidth = STICKER_SIZE
            grid.numColumns = GridView.AUTO_FIT
            grid.horizontalSpacing = 8
            grid.verticalSpacing = 8
            grid.setPadding(8, 8, 8, 8)
            // Strips the prefix from the tag to get the list index: tag "sticker2" becomes "2",
            // which selects mStickersCategories[2].
            val categoryIndex = Integer.valueOf(tag.replace(TAB_STICKER, ""))
            grid.adapter = StickersAdapter(
                grid.context,
                mStickersCategories[categoryIndex].stickers!!,
                mKeyClickListener
            )
            grid
        }
    }

    /**
     * Shows each sticker as a fixed-size image whose click sends ":name " text to the listener.
     */
    private class StickersAdapter(
        private val mContext: Context, private val mItems: List<StickerModel>,
        private val mKeyClickListener: KeyClickListener?
    ) :
        BaseAdapter() {
        override fun getCount(): Int {
            return mItems.size
        }

        override fun getItem(position: Int): StickerModel {
            return mItems[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val sticker = getItem(position)
            val imageView = AppCompatImageView(mContext)
            imageView.layoutParams = AbsListView.LayoutParams(STICKER_SIZE, STICKER_SIZE)
            imageView.setOnClickListener(View.OnClickListener {
                // A sticker named "smile" sends ":smile " with a trailing space.
                mKeyClickListener!!.keyClickedIndex(":" + sticker.name + " ")
            })
            // Removes the "/t/" segment from the path, so ".../t/a.png" loads ".../a.png".
            SpacesApp.loadCachedPictureInView(sticker.path.replace("/t/", "/"), imageView)
            return imageView
        }
    }

    constructor(context: Context?) : super(context) {
        if (context is KeyClickListener) mKeyClickListener = context

        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        if (context is KeyClickListener) mKeyClickListener = context

        init()
    }

    /**
     * Takes the listener explicitly, for contexts that don't implement KeyClickListener.
     */
    constructor(context: Context?, keyClickListener: KeyClickListener?) : super(context) {
        mKeyClickListener = keyClickListener

        init()
    }

    private fun createIndicator(): ViewGroup {
        val indicator = FrameLayout(context)
        indicator.setBackgroundResource(R.drawable.emoji_tab)
        return indicator
    }

    /**
     * Icon is TAB_IMAGE_SIZE square, centered, with 8 px of space above and below.
     */
    private fun createIndicatorImage(): ImageView {
        val iv = AppCompatImageView(context)
        val lp = FrameLayout.LayoutParams(TAB_IMAGE_SIZE, TAB_IMAGE_SIZE)
        lp.setMargins(0, 8, 0, 8)
        lp.gravity = Gravity.CENTER
        iv.layoutParams = lp
        return iv
    }

    private fun init() {
        mFrame = FrameLayout(context)
        // TabHost.setup() finds its content frame and tab bar by these framework ids, so both must
        // be set before setup() runs.
        mFrame!!.id = android.R.id.tabcontent
        val params =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Weight 1 lets the content frame take the leftover height, while weight 0 leaves the tab
        // bar at its natural height below it.
        params.weight = 1f
        mFrame!!.layoutParams = params

        mTabs = TabWidget(context)
        mTabs!!.id = android.R.id.tabs
        val tabsParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tabsParams.weight = 0f
        mTabs!!.layoutParams = tabsParams

        mProgressBar = ProgressBar(context)
        val progressParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressParams.gravity = Gravity.CENTER
        mProgressBar!!.layoutParams = progressParams

        mLinear = LinearLayout(context)
        mLinear!!.orientation = LinearLayout.VERTICAL
        mLinear!!.addView(mFrame)
        mLinear!!.addView(mTabs)

        // The progress bar is added first, so the tab layout added next is drawn on top of it.
        addView(mProgressBar)
        addView(mLinear)

        // Must run after the children with the framework ids are attached and before any addTab
        // call.
        setup()

        addTab(
            newTabSpec(TAB_EMOJI)
                .setIndicator(createIndicator().also {
                    val iv = createIndicatorImage()
                    iv.setImageResource(R.drawable.ic_emoji)
                    it.addView(iv)
                }).setContent(this)
        )

        // Sticker categories are loaded in the background; each one becomes a tab added on the main thread
        ThreadPool.post(object : Runnable {
            var categories: JSONArray? = null

            @SuppressLint("InflateParams")
            override fun run() {
                categories = StickerCategoryModel.getCategories()

                // A null result leaves only the emoji tab.
                if (categories == null) return

                for (i in 0 until categories!!.length()) {
                    try {

                        val categoryModel = StickerCategoryModel(categories!!.getJSONObject(i))
                        // Empty categories get no tab and use no index, so tag numbers stay equal
                        // to list positions.
                        if (categoryModel.stickers!!.isEmpty()) continue
                        val spec: TabHost.TabSpec =
                            newTabSpec(TAB_STICKER + mStickersCategories.size)
                        var iv: ImageView? = null
                        if (categoryModel.stickers!!.isNotEmpty()) {
                            iv = createIndicatorImage()
                            spec
                                .setIndicator(createIndicator().also {
                                    it.addView(iv)
                                })
                        }
                        spec.setContent(this@EmojiView)
                        mStickersCategories.add(categoryModel)

                        val path: String = categoryModel.stickers!![0].path
                        val finalIv = iv
                        // The category is already in the list before the tab is posted, so
                        // createTabContent can always find it by the tag index.
                        mHandler.post(Runnable {
                            run {
                                if (finalIv != null) SpacesApp.loadCachedPictureInView(
                                    path,
                                    finalIv
                                )
                                addTab(spec)
                            }
                        })

                        System.gc()
                    } catch (e: JSONException) {
                        //ignore
                    }
                }
            }
        })
    }


    companion object {
        private const val TAB_EMOJI = "emoji"
        private const val TAB_STICKER = "sticker"
        /**
         * Used both as the grid column width and as each sticker image's width and height.
         */
        val STICKER_SIZE = Toolkit.dpToPx(50)
        private val TAB_IMAGE_SIZE = Toolkit.dp(32f)
    }
}
