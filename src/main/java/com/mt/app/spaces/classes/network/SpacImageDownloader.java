package com.mt.app.spaces.classes.network;

import android.content.Context;
import android.net.Uri;

import com.mt.app.spaces.classes.api.ApiQuery;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Custom ImageLoader downloader
 */
public class SpacImageDownloader extends BaseImageDownloader {

    /**
     * Defines supported URI schemes for images
     */
    public enum SpacScheme {

        HTTP("http"),
        HTTPS("https"),
        FILE("file"),
        CONTENT("content"),
        ASSETS("assets"),
        THUMB("thumb"),
        DRAWABLE("drawable"),
        UNKNOWN("");

        private String scheme;
        private String uriPrefix;

        SpacScheme(String scheme) {
            this.scheme = scheme;
            uriPrefix = scheme + "://";
        }

        /**
         * Defines scheme of incoming URI
         *
         * @param uri - URI for scheme detection
         * @return SpacScheme of incoming URI
         */
        public static SpacScheme ofUri(String uri) {
            // Schemes are tried in declaration order and the first prefix match wins; a null URI
            // gives UNKNOWN.
            if (uri != null) {
                for (SpacScheme s : values()) {
                    if (s.belongsTo(uri)) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }

        private boolean belongsTo(String uri) {
            // Prefixes are lower case, so lowercasing the URI makes the match case-insensitive;
            // Locale.US keeps the case mapping the same on every device locale.
            return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
        }

        /**
         * Appends scheme to incoming path
         *
         * @param path - path
         * @return URI with scheme
         */
        public String wrap(String path) {
            return uriPrefix + path;
        }

        /**
         * Cuts scheme from incoming URI
         *
         * @param uri - URI with scheme
         * @return path - path
         */
        public String crop(String uri) {
            // Throws IllegalArgumentException rather than returning a path when the prefix does
            // not match.
            if (!belongsTo(uri)) {
                throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected SpacScheme [%2$s]", uri, scheme));
            }
            return uri.substring(uriPrefix.length());
        }
    }

    public SpacImageDownloader(Context context) {
        super(context);
    }

    /**
     * Retrieves {@link InputStream} of image by URI (image is located in the network, file system or application resources).
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object passed to the downloader; can be null
     * @return {@link InputStream} of image
     * @throws java.io.IOException if some I/O error occurs reading from file system or network
     */
    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        switch (SpacScheme.ofUri(imageUri)) {
            case HTTP:
            case HTTPS:
                return getStreamFromNetwork(imageUri, extra);
            case FILE:
                return getStreamFromFile(imageUri, extra);
            case CONTENT:
            // THUMB URIs go to the content resolver unchanged, scheme included.
            case THUMB:
                return getStreamFromContent(imageUri, extra);
            case ASSETS:
                return getStreamFromAssets(imageUri, extra);
            case DRAWABLE:
                return getStreamFromDrawable(imageUri, extra);
            case UNKNOWN:
            default:
                return getStreamFromOtherSource(imageUri, extra);
        }
    }

    /**
     * Retrieves {@link InputStream} of image by URI from content provider.
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object passed to the downloader; can be null
     * @return {@link InputStream} of image
     * @throws java.io.FileNotFoundException if the provided URI could not be opened
     */
    @Override
    protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(Uri.parse(imageUri));
    }

    /**
     * Retrieves {@link InputStream} of image by URI from file system.
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object passed to the downloader; can be null
     * @return {@link InputStream} of image
     * @throws java.io.IOException if some I/O error occurs reading from file system
     */
    @Override
    protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
        String filePath = SpacScheme.FILE.crop(imageUri);
        Collection<MimeType> types = MimeUtil.getMimeTypes(filePath);
        // Only the first detected MIME type is kept; if none is detected, the type is null.
        String type = types.isEmpty() ? null : types.iterator().next().toString();
        // The FileInputStream is built before File.length() is read, so a missing file fails with
        // FileNotFoundException and no length is taken.
        return new MimeInputStream(new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE), new File(filePath).length(), type);
    }

    /**
     * Retrieves {@link InputStream} of image by URI from the network.
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object passed to the downloader; can be null
     * @return {@link InputStream} of image
     * @throws IOException if some I/O error occurs during network request
     */
    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        StreamCallback streamCallback = new StreamCallback();
        ApiQuery.get(imageUri).forceSync().setResponseCallback(streamCallback).execute();
        if (streamCallback.mError != null) {
            throw streamCallback.mError;
        }
        // The callback fields are read right after execute(). If onResponse has not filled them,
        // the stream passed on is null and the length is 0.
        return new MimeInputStream(new BufferedInputStream(streamCallback.getStream(), BUFFER_SIZE), streamCallback.getLength(), streamCallback.getContentType());
    }

    /**
     * Collects the response body, its length and content type
     */
    private static class StreamCallback implements Callback {

        /**
         * These keep their defaults (null, 0, null) until onResponse fills them.
         */
        private InputStream mStream;
        private long mLength;
        private String mContentType;
        private IOException mError;

        public StreamCallback() {
        }

        public long getLength() {
            return mLength;
        }

        public InputStream getStream() {
            return mStream;
        }

        public String getContentType() {
            return mContentType;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            mError = e;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // On an interrupted thread the body is not read and all fields keep their defaults.
            if (!Thread.currentThread().isInterrupted()) {
                // The whole body is read into a byte array, so the returned stream works from
                // memory.
                mStream = new ByteArrayInputStream(response.body().source().readByteArray());
                // This is the declared length, not the size of the byte array; contentLength()
                // returns -1 when it is unknown.
                mLength = response.body().contentLength();
                // The header name is compared case-insensitively. get() returns the last value for
                // that name.
                for (String name: response.headers().names()) {
                    if ("Content-Type".equalsIgnoreCase(name)) {
                        mContentType = response.headers().get(name);
                        break;
                    }
                }
            }
        }
    }

}
