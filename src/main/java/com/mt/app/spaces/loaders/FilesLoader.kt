package com.mt.app.spaces.loaders

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

import com.mt.app.spaces.classes.AsyncResult
import com.mt.app.spaces.models.base.BaseModel

/**
 * Keeps the last result handed to the client in dataToFlush until the loader is reset.
 */
abstract class FilesLoader(context: Context) : AsyncTaskLoader<AsyncResult<ArrayList<out BaseModel>>>(context) {

    open val page = 0
    private var dataToFlush: AsyncResult<ArrayList<out BaseModel>>? = null

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    override fun deliverResult(data: AsyncResult<ArrayList<out BaseModel>>?) {
        // Stored before super delivers it, so the reference is already set while the client
        // handles the result.
        dataToFlush = data
        super.deliverResult(data)
    }

    protected abstract fun onAfterCreate(model: BaseModel)

    override fun onCancelLoad(): Boolean {
        return false
    }

    override fun onCanceled(data: AsyncResult<ArrayList<out BaseModel>>?) {
        super.onCanceled(data)
    }

    override fun onReset() {
        // Dropped on reset so the loader no longer holds a result the client has released.
        dataToFlush = null
        super.onReset()
    }

    /**
     * Handles a request to start the Loader.
     */
    override fun onStartLoading() {
        super.onStartLoading()
    }

    override fun onStopLoading() {
        super.onStopLoading()
    }
}
