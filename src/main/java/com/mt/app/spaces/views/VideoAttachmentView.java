/*
 * Shows a video thumbnail with its duration and opens a player when tapped, for either an uploaded
 * video or an external one. setVideo or setExternalVideo picks the model, which drives the size
 * chosen in onMeasure, the picture requested from invalidateImage after onLayout, and the activity
 * started by onClick. When the picture loads, its real aspect ratio takes over in getRatio,
 * getObjectWidth and getObjectHeight, and a relayout is requested if it differs from the measured
 * one. The uploaded video is checked first, so it wins whenever both models are set.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.VideoPlayerActivity;
import com.mt.app.spaces.activities.YoutubeVideoActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.interfaces.AttachmentViewInterface;
import com.mt.app.spaces.interfaces.BlockView;
import com.mt.app.spaces.interfaces.ListCompiler;
import com.mt.app.spaces.models.files.ExternalVideoModel;
import com.mt.app.spaces.models.files.VideoModel;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

public class VideoAttachmentView
        extends RelativeLayout
        implements View.OnClickListener, BlockView, AttachmentViewInterface, Callback {
    private VideoModel mVideo;
    private ExternalVideoModel mExternalVideo;
    private CorneredImageView mCover;
    private TextView mDuration;
    private RelativeLayout mAll;
    
    /**
     * Fallback aspect ratio used by getRatio when the model has no size; setVideo resets it to
     * 16/9 and setExternalVideo to 4/3, replacing any ratio given to a constructor.
     */
    private double mRatio = 16d / 9;
    /**
     * Checked in onLayout so the picture keeps being requested until a load succeeds; onError
     * clears it so the next layout retries.
     */
    private boolean mLoaded = false;
    private boolean mLoading = false;
    private boolean mSquared = false;

    /**
     * Handed to the player; without a ListCompiler, onClick fills an empty list with only this
     * video.
     */
    private ArrayList<VideoModel> mList = new ArrayList<>();
    private ListCompiler<VideoModel> mListCompiler = null;
    private int mPositionInList = 0;

    /**
     * Width over height from the last onMeasure, compared in onSuccess with realBitmapRatio, which
     * stays 0 until a picture has loaded.
     */
    private double measuredRatio = 0;
    private double realBitmapRatio = 0;
    /**
     * Set by onSuccess, cleared at the start of each onMeasure and exposed through changed().
     */
    private boolean isChanged = false;

    public VideoAttachmentView(Context context) {
        super(context);
        init();
    }

    public VideoAttachmentView(Context context, double ratio) {
        super(context);
        this.mRatio = ratio;
        init();
    }

    public VideoAttachmentView(Context context, double ratio, VideoModel video) {
        super(context);
        this.mRatio = ratio;
        init();
        setVideo(video);
    }

    public VideoAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_attachment, this, true);
        setClickable(false);
        mCover = findViewById(R.id.cover);
        mCover.setRadius(0);
        mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mDuration = findViewById(R.id.duration);
        mAll = findViewById(R.id.all);
    }

    public void setVideo(VideoModel video) {
        this.mVideo = video;
        this.mRatio = 16d / 9;
        mDuration.setText(Toolkit.secondsToString(video.getDuration()));
        setOnClickListener(this);
    }

    public void setExternalVideo(ExternalVideoModel video) {
        this.mExternalVideo = video;
        this.mRatio = 4d / 3;
        mDuration.setText(Toolkit.secondsToString(video.getDuration()));
        setOnClickListener(this);
    }

    public void setListCompiler(ListCompiler<VideoModel> compiler) {
        this.mListCompiler = compiler;
    }

    public ListCompiler<VideoModel> getListCompiler() {
        return mListCompiler;
    }

    public void setPositionInList(int pos) {
        this.mPositionInList = pos;
    }

    public void setList(ArrayList<VideoModel> list) {
        this.mList = list;
    }

    @Override
    public void onClick(View view) {
        // Uses the current activity when one is known, otherwise the application context, which is
        // why NEW_TASK is added below.
        Context context = SpacesApp.getInstance().getCurrentActivity() == null ?
                SpacesApp.getInstance() : SpacesApp.getInstance().getCurrentActivity();
        if (mVideo != null) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            // With a compiler the list is rebuilt on each click and the position found by indexOf;
            // if the video is missing, indexOf gives -1 and the click is dropped.
            if (mListCompiler != null) {
                mList = mListCompiler.compile();
                mPositionInList = mList.indexOf(mVideo);
            } else {
                if (mList.isEmpty()) {
                    mList.add(mVideo);
                }
            }
            if (mPositionInList == -1) {
                return;
            }
            intent.putParcelableArrayListExtra("urls", mList);
            intent.putExtra("pos", mPositionInList);
            intent.putExtra("video", mVideo);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof AppCompatActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } else if (mExternalVideo != null) {
            Intent youtubeIntent = new Intent(context, YoutubeVideoActivity.class);
            youtubeIntent.putExtra("external_video", mExternalVideo);
            youtubeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!(context instanceof AppCompatActivity)) {
                youtubeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(youtubeIntent);
        }
    }

    @Override
    public double getRatio() {
        // Precedence is loaded bitmap ratio, then model width over height, then mRatio; a 1280x720
        // model with no bitmap yet gives about 1.78.
        if (realBitmapRatio > 0)
            return realBitmapRatio;
        int height = 0, width = 0;
        if (mVideo != null) {
            height = mVideo.getHeight();
            width = mVideo.getWidth();
        } else if (mExternalVideo != null) {
            height = mExternalVideo.getHeight();
            width = mExternalVideo.getWidth();
        }
        if (width != 0 && height != 0) {
            return (float)width / height;
        }
        return mRatio;
    }

    @Override
    public double getObjectWidth() {
        int width = 0;
        Boolean success = true;
        if (mVideo != null) {
            width = mVideo.getWidth();
        } else if (mExternalVideo != null) {
            width = mExternalVideo.getWidth();
        } else {
            success = false;
        }
        // A portrait bitmap scales the model width: width 400 with ratio 0.5 returns 200;
        // otherwise the model width is returned, or 200 with no model.
        return realBitmapRatio < 1 && realBitmapRatio > 0.01 ? width * realBitmapRatio : success ? width : 200;
    }

    @Override
    public double getObjectHeight() {
        int height = 0;
        Boolean success = true;
        if (mVideo != null) {
            height = mVideo.getHeight();
        } else if (mExternalVideo != null) {
            height = mExternalVideo.getHeight();
        } else {
            success = false;
        }
        // A landscape bitmap scales the model height: height 400 with ratio 2 returns 200;
        // otherwise the model height, or 200 with no model.
        return realBitmapRatio > 1 ? height / realBitmapRatio : success ? height : 200;
    }

    public void invalidateImage() {
        String url = null;
        if (mVideo != null) {
            url = mVideo.getPreviewTinyPicture();
        } else if (mExternalVideo != null) {
            url = mExternalVideo.getPreviewPicture();
        }
        if (!TextUtils.isEmpty(url)) {
            // Passing this as the Callback routes the result to onSuccess or onError, which update
            // the load state.
            SpacesApp.loadPictureInView(url, mCover, this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        isChanged = false;
        // Measuring the children first lets getMeasuredWidth and getMeasuredHeight serve as
        // fallbacks below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        int width = 0;
        boolean success = true;
        if (mVideo != null) {
            height = mVideo.getHeight();
            width = mVideo.getWidth();
        } else if (mExternalVideo != null) {
            height = mExternalVideo.getHeight();
            width = mExternalVideo.getWidth();
        } else {
            success = false;
        }
        // Model sizes are in site units, converted through dp to pixels.
        height = Toolkit.dpToPx(Toolkit.siteUnitsToDp(height));
        width = Toolkit.dpToPx(Toolkit.siteUnitsToDp(width));
        if (success) {
            int w = width;
            int h = height;
            // Derive a missing dimension from the ratio, scaling down to fit the measure spec
            if (w == 0) {
                if (mSquared && h != 0) {
                    w = h;
                } else if (h != 0 && getRatio() > 0) {
                    // Example: h 360 with ratio 16/9 gives w 640; if the spec allows only 320, h
                    // shrinks to 180 and w becomes 320, keeping the ratio.
                    w = (int)((double) h * getRatio());
                    int measured = MeasureSpec.getSize(widthMeasureSpec);
                    if (w > measured) {
                        h = (int) ((double)h * ((double) measured / (double) w));
                        w = measured;
                    }
                } else {
                    w = getMeasuredWidth();
                }
            }
            if (h == 0) {
                if (mSquared && w != 0) {
                    h = w;
                } else if (w != 0 && getRatio() > 0) {
                    // Same fit against the height spec: w 640 with ratio 16/9 gives h 360, scaled
                    // down together if the spec is smaller.
                    h = (int) ((double)w / getRatio());
                    int measured = MeasureSpec.getSize(heightMeasureSpec);
                    if (h > measured) {
                        w = (int) ((double)w * ((double) measured / (double) h));
                        h = measured;
                    }
                } else {
                    h = getMeasuredHeight();
                }
            }
            measuredRatio = (float) w / h;
            setMeasuredDimension(w, h);
        } else {
            int w;
            int h;
            w = getMeasuredWidth();
            // With no model, a squared view takes its measured width as height.
            h = mSquared ? getMeasuredWidth() : getMeasuredHeight();
            measuredRatio = (float) w / h;
            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mLoading && !mLoaded) {
            invalidateImage();
        }
    }

    public boolean isSquared() {
        return mSquared;
    }

    public void setSquared(boolean squared) {
        this.mSquared = squared;
    }

    @Override
    public boolean changed() {
        return this.isChanged;
    }

    @Override
    public void onSuccess() {
        mLoading = false;
        mLoaded = true;
        // From here on getRatio and the object size methods use the cover's bitmap ratio instead
        // of the model's dimensions.
        realBitmapRatio = mCover.getBitmapRatio();
        // Re-layout when the loaded picture's ratio differs noticeably from the measured one
        if (Math.abs(realBitmapRatio - measuredRatio) > 0.05) {
            isChanged = true;
            // requestLayout triggers a new measure pass, which clears isChanged again, so
            // changed() reports true only until then.
            SpacesApp.runUI(() -> {
                requestLayout();
                invalidate();
            });
        }
    }

    @Override
    public void onError(Exception e) {
        // Clearing mLoaded lets the next onLayout call invalidateImage again.
        mLoading = false;
        mLoaded = false;
    }
}
