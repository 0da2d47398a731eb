/*
 * Shows a dialog for choosing the thumbnail crop area of an avatar, with two live previews and
 * Save and Cancel buttons. setupAndShow passes the image URL, preview URL and current area string
 * through the arguments. createView wires every crop change from the crop view into both previews
 * and then starts loading the image. When the bitmap arrives, it is given to all three views and
 * the stored area is applied to the crop view. Save sends the crop view's area value and dismisses
 * the dialog when the request calls back.
 */
package com.mt.app.spaces.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.AnketaController
import com.mt.app.spaces.views.AvatarThumbnailCropView
import com.mt.app.spaces.views.AvatarThumbnailPreviewView
import com.mt.app.spaces.views.base.ButtonView

class AvatarThumbnailFragment : SpacDialogFragment() {

    companion object {

        private const val TAG = "AvatarThumbnailFragment"

        fun setupAndShow(fragmentManager: FragmentManager, imageUrl: String, previewUrl: String, area: String) {
            val fragment = AvatarThumbnailFragment()
            val arguments = Bundle().apply {
                putString("avatar_image_url", imageUrl)
                putString("avatar_preview_url", previewUrl)
                putString("avatar_area", area)
            }
            fragment.arguments = arguments
            fragment.show(fragmentManager, TAG)
        }

    }

    private var loadTarget: CustomTarget<Bitmap>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                .setTitle(R.string.change_thumbnail)

        return builder.setView(createView(layoutInflater)).create()
    }

    private fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.avatar_thumbnail_fragment, null, false)

        val cropView = view.findViewById<AvatarThumbnailCropView>(R.id.crop_view)
        val profilePreview = view.findViewById<AvatarThumbnailPreviewView>(R.id.profile_preview)
        val panelPreview = view.findViewById<AvatarThumbnailPreviewView>(R.id.panel_preview)
        // Each crop change pushes the same bitmap, crop and image size to both previews, so they
        // stay in step with the crop view.
        cropView.onCropChanged = { bitmap, crop, imageSize ->
            profilePreview.setCrop(bitmap, crop, imageSize)
            panelPreview.setCrop(bitmap, crop, imageSize)
        }

        val saveButton = view.findViewById<ButtonView>(R.id.save_button)
        saveButton.setTextColor(R.color.button_view)
        saveButton.setOnClickListener {
            // Nothing is sent while the crop view has no area value. Otherwise the button is
            // disabled, so repeated taps cannot send the edit more than once.
            val areaValue = cropView.getAreaValue() ?: return@setOnClickListener
            saveButton.isEnabled = false
            // Both callback strings are ignored. Dismissal runs on the UI thread and only if the
            // fragment is still attached, since it may have closed while the request was pending.
            AnketaController.photoAreaEdit(areaValue) { _: String, _: String ->
                SpacesApp.runUI {
                    if (isAdded) {
                        dismiss()
                    }
                }
            }
        }

        val cancelButton = view.findViewById<ButtonView>(R.id.cancel_button)
        cancelButton.setTextColor(R.color.button_view_gray)
        cancelButton.setOnClickListener {
            dismiss()
        }

        loadImage(cropView, profilePreview, panelPreview)

        return view
    }

    private fun loadImage(cropView: AvatarThumbnailCropView,
                          profilePreview: AvatarThumbnailPreviewView,
                          panelPreview: AvatarThumbnailPreviewView) {
        // Falls back to the preview URL when the full image URL is blank. If both are blank,
        // nothing is loaded and the crop view stays empty.
        var url = requireArguments().getString("avatar_image_url", "")
        val previewUrl = requireArguments().getString("avatar_preview_url", "")
        if (url.isBlank()) url = previewUrl
        if (url.isBlank()) return

        val target = object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                cropView.setBitmap(resource)
                // The saved area is applied only after the crop view has its bitmap.
                cropView.setAreaValue(requireArguments().getString("avatar_area", ""))
                profilePreview.setBitmap(resource)
                panelPreview.setBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {

            }

        }
        // Holds the target in a field until the view is destroyed.
        loadTarget = target
        SpacesApp.loadPictureWithCommand(Bitmap::class.java, url, target)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadTarget = null
    }


}
