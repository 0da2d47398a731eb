/*
 * Holds the picture viewer's gallery state as read-only StateFlows, each backed by a private
 * MutableStateFlow that only its setter writes. Setters publish values through coroutines in
 * viewModelScope, and getCurrentPicture combines the list, current position and offset to pick the
 * shown picture.
 */
package com.mt.app.spaces.activities.picture_viewer.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.files.PictureModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PictureGalleryViewModel : ViewModel() {
    /**
     * Stays null until setPictureList is called, and getCurrentPicture returns null meanwhile.
     */
    private val _pictureList = MutableStateFlow<ArrayList<PictureModel>?>(null)
    val pictureList: StateFlow<ArrayList<PictureModel>?> = _pictureList

    private val _currentItem = MutableStateFlow(0)
    val currentItem: StateFlow<Int> = _currentItem

    private val _offset = MutableStateFlow(0)
    val offset: StateFlow<Int> = _offset

    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count

    private val _apiParams = MutableStateFlow<ApiParams?>(null)
    val apiParams: StateFlow<ApiParams?> = _apiParams

    private val _fromNativePage = MutableStateFlow(false)
    val fromNativePage: StateFlow<Boolean> = _fromNativePage

    private val _actionBarRevealed = MutableStateFlow(true)
    val actionBarRevealed: StateFlow<Boolean> = _actionBarRevealed

    fun setPictureList(list: ArrayList<PictureModel>) {
        // The write runs in a coroutine of viewModelScope, so it does not happen once the
        // ViewModel has been cleared.
        viewModelScope.launch {
            _pictureList.value = list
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

    fun setActionBarRevealed(revealed: Boolean) {
        viewModelScope.launch {
            _actionBarRevealed.value = revealed
        }
    }

    fun getCurrentPicture(): PictureModel? {
        val list = _pictureList.value ?: return null
        // The list is indexed from offset, so position 12 with offset 10 reads list index 2.
        val index = _currentItem.value - _offset.value
        // A negative index (position below offset) or one past the list end yields null rather
        // than throwing.
        return if (index in list.indices) list[index] else null
    }
}
