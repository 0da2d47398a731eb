/*
 * An image view that shows one picture model and opens the full-screen viewer with a list of
 * pictures when tapped. Its size comes from the model's width, height and ratio instead of the
 * bitmap, and the first layout pass while nothing is loading or loaded starts the load through the
 * app's Picasso-based loader, with this view as the Callback. onSuccess and onError update the
 * load flags, so after a failure the next layout pass tries again. The list sent to the viewer
 * comes from a ListCompiler if one is set, otherwise from setList or from the single picture.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.PictureViewerActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.consts.ObjectConst;
import com.mt.app.spaces.interfaces.AttachmentViewInterface;
import com.mt.app.spaces.interfaces.BlockView;
import com.mt.app.spaces.interfaces.ListCompiler;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.files.ModelForPictureView;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

public class PictureView<T extends BaseModel & ModelForPictureView> extends AppCompatImageView implements View.OnClickListener, BlockView, AttachmentViewInterface, Callback {
    private Context mContext;
    private T mPicture;
    /**
     * mLoaded and mLoading are read by onLayout to decide whether to start a load.
     */
    private boolean mLoaded = false;
    private boolean mLoading = false;
    /**
     * Index of mPicture in mList, sent to the viewer as the starting page.
     */
    private int mPositionInList = 0;
    private ArrayList<T> mList = new ArrayList<>();
    private boolean mSquared = false;
    private boolean isThumb = false;
    /**
     * When set, it builds the list again on every click, replacing mList and the stored position.
     */
    private ListCompiler<T> mListCompiler = null;
    private int mObjectType = 0;


    public PictureView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public PictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * Only this constructor stores a model, turns on adjustViewBounds and makes the view
     * clickable; views from the other constructors have no picture until one is set elsewhere.
     */
    public PictureView(Context context, T picture) {
        super(context);
        this.mContext = context;
        setAdjustViewBounds(true);
        setOnClickListener(this);
        this.mPicture = picture;
        init();
    }

    private void init() {
        // CENTER_CROP fills the measured box, cropping the image when its aspect differs.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setListCompiler(ListCompiler<T> compiler) {
        this.mListCompiler = compiler;
    }

    public ListCompiler<T> getListCompiler() {
        return mListCompiler;
    }

    public void setObjectType(int objectType) {
        this.mObjectType = objectType;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), PictureViewerActivity.class);
        if (mListCompiler != null) {
            mList = mListCompiler.compile();
            // indexOf gives -1 when the compiled list does not contain this picture, and the check
            // below then cancels the launch.
            mPositionInList = mList.indexOf(mPicture);
        } else {
            // Without a compiler, a list given by setList is used as is; otherwise the list holds
            // just this picture at position 0.
            if (mList.isEmpty()) {
                mList.add(mPicture);
            }
        }
        if (mPositionInList == -1) {
            return;
        }
        intent.putParcelableArrayListExtra("urls", mList);
        intent.putExtra("pos", mPositionInList);
        // For mail message attachments the viewer gets the hide_complain flag.
        if (mObjectType == ObjectConst.TYPE.MAIL_MSG) {
            intent.putExtra("hide_complain", true);
        }
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            if (mPicture.getAttachmentsWrapper() != null) {
                ((AppActivity) mContext).addReenterListener(mPicture.getAttachmentsWrapper());
            }
            AppCompatActivity activity = (AppCompatActivity) context;
            // The transition name includes the picture's outer id, so the viewer can match the
            // shared image for the animated opening.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, this, "image:transition:" + mPicture.getOuterId());
            ActivityCompat.startActivity(activity, intent, options.toBundle());
        } else {
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK on Android.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void invalidateImage() {
        if (mPicture == null) {
            return;
        }
        String url;
        // A thumbnail view loads the thumb URL; others load the full URL. An empty URL starts no
        // load.
        if (IsThumb()) {
            url = mPicture.getThumbURL();
        } else {
            url = mPicture.getURL();
        }
        if (!TextUtils.isEmpty(url)) {
            SpacesApp.loadPictureInViewWithFit(url, this, this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no model, the width comes from the spec, and the height is the width when squared
        // or the height spec size otherwise.
        if (mPicture == null) {
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    mSquared ? MeasureSpec.getSize(widthMeasureSpec) : MeasureSpec.getSize(heightMeasureSpec)
            );
        } else {
            // The model's height is converted from site units to dp and then to pixels and is the
            // starting height for every branch.
            int height = Toolkit.dpToPx(Toolkit.siteUnitsToDp(mPicture.getHeight()));
            int width;
            if (mPicture.getRatio() > 0.0) {
                if (mPicture.getHeight() > 0 && mPicture.getWidth() == 0) {  // fixed height
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    // The width that keeps the ratio is compared with the available width; if it
                    // is too wide, the height is scaled down. For example, a 300 px height and
                    // ratio 2 give 600 px; with 450 px available the height becomes 300 * 450 /
                    // 600 = 225 and the width stays 450. With 800 px available the width becomes
                    // 600.
                    int newWidth = (int) (height * mPicture.getRatio());
                    if (newWidth > width) {
                        height = (int) (height * (((double) width) / ((double) newWidth)));
                    } else {
                        width = newWidth;
                    }
                } else {
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    int newWidth = mPicture.getRatio() > 0 ? (int) (height * mPicture.getRatio()) : width;
                    if (newWidth > width) {
                        height = (int) (height * (((double) width) / ((double) newWidth)));
                    } else {
                        width = newWidth;
                    }
                }
            } else {
                // With no ratio, both sides come straight from the model's size in site units.
                width = Toolkit.dpToPx(Toolkit.siteUnitsToDp(mPicture.getWidth()));
            }

            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Starts a load only while idle, so repeated layout passes do not request the same image
        // again once it has loaded.
        if (!mLoading && !mLoaded) {
            invalidateImage();
        }
    }

    public void setList(ArrayList<T> list) {
        this.mList = list;
    }

    public void setPositionInList(int position) {
        this.mPositionInList = position;
    }

    @Override
    public double getRatio() {
        return mPicture.getRatio();
    }

    @Override
    public double getObjectWidth() {
        return mPicture.getWidth();
    }

    @Override
    public double getObjectHeight() {
        return mPicture.getHeight();
    }

    @Override
    public boolean changed() {
        // A fixed false, whatever the model or load state.
        return false;
    }

    public boolean isSquared() {
        return mSquared;
    }

    public void setSquared(boolean squared) {
        this.mSquared = squared;
    }

    public boolean IsThumb() {
        return isThumb;
    }

    public void setIsThumb(boolean isThumb) {
        this.isThumb = isThumb;
    }

    @Override
    public void onSuccess() {
        mLoading = false;
        mLoaded = true;
    }

    @Override
    public void onError(Exception e) {
        mLoading = false;
        // Clearing both flags lets the next onLayout try the load again.
        mLoaded = false;
    }

    public ModelForPictureView getModel() {
        return mPicture;
    }

}
