/*
 * Shows one music track's title and artist in a small player bar, reflects its playback state on a
 * play/pause button, and passes taps to the shared AudioCenter singleton. setTrack fills the
 * labels and icon from a track model, and setState can be called again later to refresh only the
 * icon. The remove button stops playback and hides the audio container of the current activity
 * when that activity is an AppActivity.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.classes.media.AudioCenter;
import com.mt.app.spaces.models.files.MusicTrackModel;

public class AudioCenterView extends RelativeLayout implements View.OnClickListener {

    private TextView              mTitleView;
    private TextView              mArtistView;
    private ImageView             mPlayButton;
    private ImageView             mCloseButton;
    private MusicTrackModel mTrackModel;

    public AudioCenterView(Context context) {
        super(context);

        init();
    }

    public AudioCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AudioCenterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Every constructor ends here. The layout is inflated into this view itself, so the
     * findViewById calls below find the children and all view fields are set once construction
     * finishes. The stop icon stays until a track supplies its own state.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.audio_center_extended, this, true);

        mTitleView = findViewById(R.id.title);
        mTitleView.setTextColor(getResources().getColor(R.color.colorBlack));

        mArtistView = findViewById(R.id.content);
        mArtistView.setTextColor(getResources().getColor(R.color.colorBlack));

        mPlayButton = findViewById(R.id.btnPlay);
        mPlayButton.setOnClickListener(this);

        mCloseButton = findViewById(R.id.btnRemove);
        mCloseButton.setOnClickListener(this);

        setState(MusicTrackModel.STATE_STOP);
    }

    /**
     * Returns this so that setTitle and setArtist calls can be chained.
     */
    public AudioCenterView setTitle(CharSequence title) {
        mTitleView.setText(title);
        return this;
    }

    public AudioCenterView setArtist(CharSequence artist) {
        mArtistView.setText(artist);
        return this;
    }

    public MusicTrackModel getAudio() {
        return this.mTrackModel;
    }

    public void setTrack(MusicTrackModel track) {
        // The reference check skips rebinding the same track. Passing null clears the stored track
        // but leaves the old labels and icon on screen.
        if (track == this.mTrackModel)
            return;

        this.mTrackModel = track;

        if (track != null) {
            setArtist(track.getArtist());
            setTitle(track.getTitle());
            setState(track.getState());
        }
    }

    @Override
    public void onClick(View v) {
        // With no track bound, taps on either button do nothing.
        if (mTrackModel == null)
            return;

        int id = v.getId();
        if (id == R.id.btnPlay) {
            AudioCenter.getInstance().toggle(mTrackModel);
        } else if (id == R.id.btnRemove) {
            // Playback stops before any check on the activity, so it stops even when the current
            // activity is not an AppActivity.
            AudioCenter.getInstance().forceStop();

            final AppCompatActivity currentActivity =
                    SpacesApp.getInstance().getCurrentActivity();

            if (currentActivity instanceof AppActivity) {
                final AppActivity activity = (AppActivity) currentActivity;

                final RelativeLayout container = activity.getAudioContainer();

                if (container != null)
                    container.setVisibility(GONE);

                // This runs even when the audio container was null and could not be hidden.
                activity.removeTrack();
            }
        }
    }

    public void setState(int state) {
        final int resource;
        // -1 and 2 show the play icon, 0 and 1 the pause icon; other states leave it unchanged
        switch (state) {
            case MusicTrackModel.STATE_STOP:
            case MusicTrackModel.STATE_PAUSE:
                resource = R.drawable.ic_audioplayer_play;
                break;
            case MusicTrackModel.STATE_PENDING:
            case MusicTrackModel.STATE_PLAY:
                resource = R.drawable.ic_audioplayer_pause;
                break;
            default:
                return;
        }

        mPlayButton.setImageResource(resource);
    }
}
