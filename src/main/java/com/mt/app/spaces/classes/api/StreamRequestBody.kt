package com.mt.app.spaces.classes.api

import com.mt.app.spaces.classes.Toolkit
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly
import okio.BufferedSink
import okio.Source
import okio.source

internal class StreamRequestBody(
    private val param: ApiParams.Param,
    private val inputStream: InputStream?
) : RequestBody() {
    /**
     * The full size of the stream is not known up front, so the length is reported as unknown (-1);
     * a null stream yields 0.
     */
    override fun contentLength(): Long = if (inputStream != null) -1 else 0

    override fun contentType(): MediaType? {
        // Requires fileUri to be set on the param.
        return Toolkit.getMimeType(param.fileUri!!).toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        var source: Source? = null
        try {
            // A null stream writes an empty body.
            source = inputStream?.source()
            if (source != null) sink.writeAll(source)
        } finally {
            // Closing the source closes the stream too, so this body can be written only once.
            if (source != null) source.closeQuietly()
        }
    }

}
