/*
 * Wraps a stream as the image loader's length-aware stream and carries a MIME type string
 * alongside for callers to read back.
 */
package com.mt.app.spaces.classes.network;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;

import java.io.InputStream;

public class MimeInputStream extends ContentLengthInputStream {

    private String mMime;

    public MimeInputStream(InputStream stream, long length, String mime) {
        super(stream, (int) length);
        mMime = mime;
    }

    public String getMime() {
        return mMime;
    }
}
