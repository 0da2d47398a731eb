/*
 * Bottom sheet that loads the collections able to take one file and copies the file into the one
 * tapped. setupAndShow stores the object type, id and file type in the arguments. onCreateView
 * keeps the list, progress and empty views, then starts load. load posts getCollections and fills
 * the list on the UI thread, one button per collection. A tap calls FilesController.copy2me and
 * dismisses the sheet in its callback. A failed load shows the server's code text as a toast and
 * dismisses. onDestroyView clears the view fields, so answers that arrive later find no list and
 * stop.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.views.base.ButtonView

/**
 * "Add to my files" for a file page: lists my collections that can take this kind of file
 * (files/getCollections), and copies the file into the one tapped (files/copy2me), which shows
 * "saved to the collection". The object's type, id and file type come as arguments.
 */
class CollectionsFragment : BottomSheetDialogFragment() {
    /**
     * Null whenever the view is gone; the success handler checks it first and then does nothing.
     */
    private var mList: LinearLayout? = null
    private var mProgress: ProgressBar? = null
    private var mEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_collections, container, false)
        mList = root.findViewById(R.id.list)
        mProgress = root.findViewById(R.id.progress)
        mEmpty = root.findViewById(R.id.empty)
        // Sent from onCreateView, so each creation of the sheet's view sends one request.
        load()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mList = null
        mProgress = null
        mEmpty = null
    }

    private fun load() {
        val args = requireArguments()
        // Read from the arguments, which set up every request.
        val objectType = args.getInt(ARG_TYPE)
        val objectId = args.getInt(ARG_ID)
        val extType = args.getInt(ARG_EXT_TYPE)
        val params = ApiParams()
        // Type is the object's type, File_id its id and Ft the file type, matching the three
        // arguments set in setupAndShow.
        params.put("Type", objectType)
        params.put("File_id", objectId)
        params.put("Ft", extType)
        ApiQuery.post(ApiQuery.getAction("api/files"), "getCollections", params)
            .onSuccess { _, response ->
                val collections = response.optJSONArray("collections")
                SpacesApp.runUI {
                    val list = mList ?: return@runUI
                    // The progress bar is hidden once any answer arrives, even one with no
                    // collections.
                    mProgress?.visibility = View.GONE
                    list.removeAllViews()
                    // A missing collections array counts as zero.
                    val count = collections?.length() ?: 0
                    for (i in 0 until count) {
                        val c = collections!!.getJSONObject(i)
                        val name = c.optString("name")
                        val button = ButtonView(list.context, null, name, false)
                        button.setTextColor(R.color.button_view)
                        button.setOnClickListener {
                            // The collection's dir_type and id pick the target. The sheet closes
                            // only when copy2me calls back, and dismissAllowingStateLoss does not
                            // throw if the state was already saved.
                            FilesController.copy2me(c.optInt("dir_type"), c.optInt("id"), objectType, objectId, name, false) { _, _ ->
                                SpacesApp.runUI { dismissAllowingStateLoss() }
                            }
                        }
                        list.addView(button)
                    }
                    // Example: an answer with 0 collections shows only the empty text; with 3 it
                    // shows three buttons and hides the empty text.
                    mEmpty?.visibility = if (count == 0) View.VISIBLE else View.GONE
                }
            }
            .onFailure { _, response ->
                SpacesApp.runUI {
                    // A null response gives no toast but still closes the sheet.
                    if (response != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                    dismissAllowingStateLoss()
                }
            }
            .execute()
    }

    companion object {
        private const val ARG_TYPE = "object_type"
        private const val ARG_ID = "object_id"
        private const val ARG_EXT_TYPE = "object_ext_type"

        @JvmStatic
        fun setupAndShow(objectType: Int, objectId: Int, objectExtType: Int) {
            // Without a current activity nothing is shown.
            val activity = SpacesApp.getInstance().currentActivity ?: return
            CollectionsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TYPE, objectType)
                    putInt(ARG_ID, objectId)
                    putInt(ARG_EXT_TYPE, objectExtType)
                }
            }.show(activity.supportFragmentManager, CollectionsFragment::class.java.name)
        }
    }
}
