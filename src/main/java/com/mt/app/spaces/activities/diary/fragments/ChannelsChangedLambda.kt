/*
 * Renders channel search results into the fragment's search container on the UI thread. An empty
 * list hides the container, and a non-empty list replaces its rows with up to five clickable
 * channel views.
 */
package com.mt.app.spaces.activities.diary.fragments

import android.view.View

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.blogs.channels.ChannelForAddModel

import java.util.ArrayList

import kotlin.math.min

class ChannelsChangedLambda(private val fragment: CreateDiaryTopicFragment) :
	(ArrayList<ChannelForAddModel>) -> Unit {
	override fun invoke(channels: ArrayList<ChannelForAddModel>) {
		SpacesApp.runUI {
			// An empty result only hides the container; old rows stay in it until the next
			// non-empty update clears them.
			if (channels.isEmpty()) {
				fragment.searchChannelsContainer?.visibility = View.GONE
			} else {
				fragment.searchChannelsContainer?.removeAllViews()
				// Caps the rows at five: 8 channels show the first 5, and 3 channels show all 3.
				val shownCount = min(5, channels.size)
				for (i in 0 until shownCount) {
					// Each shown row sends its own channel to chooseChannel when clicked.
					channels[i].onClickListener = View.OnClickListener { v ->
						fragment.chooseChannel(channels[i])
					}
					fragment.searchChannelsContainer?.addView(
						channels[i].display(
							fragment.requireContext()
						)
					)
				}
				fragment.searchChannelsContainer?.visibility = View.VISIBLE
			}
		}
	}
}
