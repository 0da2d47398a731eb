package com.mt.app.spaces.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.index.MainPageTileModel
import com.mt.app.spaces.views.index.MainPageTileView
import com.mt.app.spaces.views.index.MainPageTitleView
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native home page and the app's launcher: sections of tiles that the server gives for the
 * current user (index/page). Each section has a title row, whose "all" link opens the section's
 * page, and tiles, each of which opens its own screen through MainActivity.redirectOnClick. The
 * last answer is kept in preferences, so the page shows at once, also offline, and is then
 * refreshed. Pull-to-refresh loads it again.
 */
class MainPageActivity : AppActivity() {
    private var mSections: LinearLayout? = null
    private var mEmpty: TextView? = null
    private var mRefresh: SwipyRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_page)
        isTop = true

        mSections = findViewById(R.id.sections)
        mEmpty = findViewById(R.id.empty)
        mRefresh = findViewById<SwipyRefreshLayout>(R.id.mainPageRefresh).also {
            it.setOnRefreshListener { _ -> loadPage() }
        }

        SpacesApp.getInstance().sharedPreferences.getString(PREF_PAGE, null)?.let {
            try {
                fill(JSONObject(it))
            } catch (e: Exception) {
                // a damaged copy is replaced by the next answer
            }
        }
        loadPage()
        updateLinkId("Index", "main", ApiParams())
    }

    override fun onDestroy() {
        super.onDestroy()
        mSections = null
        mEmpty = null
        mRefresh = null
    }

    private fun loadPage() {
        ApiQuery.post(ApiQuery.getAction("api/index"), "page", ApiParams())
            .onSuccess { _, response ->
                SpacesApp.getInstance().sharedPreferences.edit().putString(PREF_PAGE, response.toString()).apply()
                SpacesApp.runUI {
                    mRefresh?.isRefreshing = false
                    fill(response)
                }
            }
            .onFailure { _, _ ->
                SpacesApp.runUI { mRefresh?.isRefreshing = false }
            }
            .execute()
    }

    /**
     * "sections": [{"title", "url" (the all link, may be empty), "tiles": [{"title", "icon", "url"}]}];
     * a page of plain "tiles" is one section without a title row.
     */
    private fun fill(response: JSONObject) {
        val container = mSections ?: return
        container.removeAllViews()
        val sections = response.optJSONArray("sections")
            ?: response.optJSONArray("tiles")?.let { JSONArray().put(JSONObject().put("tiles", it)) }
        val count = sections?.length() ?: 0
        for (i in 0 until count) {
            val section = sections!!.getJSONObject(i)
            val sectionTitle = section.optString("title")
            if (sectionTitle.isNotEmpty()) {
                val title = MainPageTitleView(this)
                title.setup(sectionTitle, section.optString("url").takeIf { it.isNotEmpty() })
                container.addView(title)
            }

            val tilesLayout = FlexboxLayout(this).apply { flexWrap = FlexWrap.WRAP }
            val tiles = section.optJSONArray("tiles")
            for (j in 0 until (tiles?.length() ?: 0)) {
                val model = MainPageTileModel()
                model.setAttributes(tiles!!.getJSONObject(j))
                val tile = MainPageTileView(this)
                tile.setModel(model)
                tilesLayout.addView(tile)
            }
            container.addView(tilesLayout)
        }
        mEmpty?.visibility = if (count == 0) View.VISIBLE else View.GONE
    }

    companion object {
        private const val PREF_PAGE = "main_page"
    }
}
