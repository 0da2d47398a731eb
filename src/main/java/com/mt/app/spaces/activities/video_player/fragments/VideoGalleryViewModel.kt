/*
 * Holds the video gallery's shared state as read-only StateFlows backed by private mutable flows,
 * so observers can collect them while only the setters below change them. Each setter writes its
 * value inside a viewModelScope coroutine instead of directly. getCurrentVideo combines the list,
 * position and offset flows to map the absolute current position onto the loaded list.
 */
package com.mt.app.spaces.activities.video_player.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.files.VideoModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VideoGalleryViewModel : ViewModel() {
	
	// Video list data
	private val _videoList = MutableStateFlow<ArrayList<VideoModel>?>(null)
	val videoList: StateFlow<ArrayList<VideoModel>?> = _videoList.asStateFlow()
	
	// Current position
	private val _currentItem = MutableStateFlow(0)
	val currentItem: StateFlow<Int> = _currentItem.asStateFlow()
	
	// Position of the first item in the video list
	private val _offset = MutableStateFlow(0)
	val offset: StateFlow<Int> = _offset.asStateFlow()
	
	// Count
	private val _count = MutableStateFlow(0)
	val count: StateFlow<Int> = _count.asStateFlow()
	
	// API parameters
	private val _apiParams = MutableStateFlow<ApiParams?>(null)
	val apiParams: StateFlow<ApiParams?> = _apiParams.asStateFlow()
	
	// From native page flag
	private val _fromNativePage = MutableStateFlow(false)
	val fromNativePage: StateFlow<Boolean> = _fromNativePage.asStateFlow()
	
	// Global stop flag
	private val _globalStop = MutableStateFlow(false)
	val globalStop: StateFlow<Boolean> = _globalStop.asStateFlow()
	
	// Action bar revealed state
	private val _actionBarRevealed = MutableStateFlow(true)
	val actionBarRevealed: StateFlow<Boolean> = _actionBarRevealed.asStateFlow()
	
	/**
	 * Like every setter here, the write runs in a viewModelScope coroutine. When called off the
	 * main thread it lands later, so a read right after the call may still see the old value. Once
	 * the ViewModel is cleared, the write does not happen.
	 */
	fun setVideoList(list: ArrayList<VideoModel>) {
		viewModelScope.launch {
			_videoList.value = list
		}
	}
	
	fun setCurrentItem(position: Int) {
		viewModelScope.launch {
			_currentItem.value = position
		}
	}
	
	fun setOffset(offset: Int) {
		viewModelScope.launch {
			_offset.value = offset
		}
	}
	
	fun setCount(count: Int) {
		viewModelScope.launch {
			_count.value = count
		}
	}
	
	fun setApiParams(params: ApiParams?) {
		viewModelScope.launch {
			_apiParams.value = params
		}
	}
	
	fun setFromNativePage(fromNative: Boolean) {
		viewModelScope.launch {
			_fromNativePage.value = fromNative
		}
	}
	
	fun setGlobalStop(stop: Boolean) {
		viewModelScope.launch {
			_globalStop.value = stop
		}
	}
	
	fun setActionBarRevealed(revealed: Boolean) {
		viewModelScope.launch {
			_actionBarRevealed.value = revealed
		}
	}
	
	fun getCurrentVideo(): VideoModel? {
		val position = _currentItem.value
		val offsetVal = _offset.value
		val list = _videoList.value ?: return null
		// The position is absolute while the list starts at offset. With offset 20, position 23
		// returns list[3]. Position 15 returns null, as does any index past the list's end through
		// getOrNull.
		return if (position >= offsetVal) {
			list.getOrNull(position - offsetVal)
		} else {
			null
		}
	}
}
