package com.mt.app.spaces.fragments

import android.os.Bundle
import com.mt.app.spaces.controllers.ComplainController

/**
 * The complaint form of the picture and video viewers. It is ComplainFragment (reasons, a
 * description, then files/fileComplain) set up for the file shown: kind 1 a picture, 2 a video.
 * The caller shows it.
 */
object CreateComplaintFragment {
    private const val KIND_PICTURE = 1

    @JvmStatic
    fun setup(isPicture: Boolean, reasons: ArrayList<ComplainController.Reason>, id: Int, kind: Int): ComplainFragment {
        val type = if (isPicture || kind == KIND_PICTURE) PICTURE_TYPE else VIDEO_TYPE
        return ComplainFragment().apply {
            arguments = Bundle().apply {
                putInt("id", id)
                putInt("type", type)
                putParcelableArrayList("reasons", reasons)
            }
        }
    }

    private const val PICTURE_TYPE = 7
    private const val VIDEO_TYPE = 25
}
