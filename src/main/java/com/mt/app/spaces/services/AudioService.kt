/*
 * Keeps at most one MediaPlayer, in player, and clients reach the service through the binder.
 * prepared tells whether that player's asynchronous preparation has finished, and current names
 * the track it belongs to. play either resumes the prepared current track or releases the old
 * player and prepares a new one. onPrepared then starts it, applies any stored speed and begins
 * the progress loop on the main looper. Each MediaPlayer callback first checks that it comes from
 * the player still held, and release is the one place that drops the player and stops the progress
 * loop.
 */
package com.mt.app.spaces.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.interfaces.IAudioService
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.notification.UnitedNotificationBuilder
import com.mt.app.spaces.utils.AudioServiceGetter
import java.io.IOException

/**
 * Plays music and voice tracks with a MediaPlayer. Track states (pending, play, pause, stop),
 * time and buffering go to the track model, which passes them on to the player views and
 * AudioCenter. When a track ends, the next one of the list set with setList is played. While a
 * track plays, the service stays in the foreground with a notification on the audio channel.
 */
class AudioService : Service(), IAudioService,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnBufferingUpdateListener {

    private val binder = AudioServiceGetter.AudioBinder(this)
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    /**
     * True only between onPrepared and the next release. The code calls seekTo, pause and the
     * playback speed only while it is set.
     */
    private var prepared = false
    /**
     * It can outlive the player, as after pause drops a load, so pause and isPlaying still match
     * the track. play then starts that track afresh because no prepared player exists.
     */
    private var current: MusicTrackModel? = null
    private var list = ArrayList<MusicTrackModel>()
    // Playback rate per track outer id, kept so a rate chosen before playback starts applies.
    private val speeds = HashMap<Int, Float>()

    /**
     * Reports position and duration every PROGRESS_PERIOD ms and posts itself again. It stops once
     * the player is paused, gone or not yet prepared.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            val p = player ?: return
            val track = current ?: return
            if (prepared && p.isPlaying) {
                track.onTimeChangedListener(p.currentPosition, p.duration)
                handler.postDelayed(this, PROGRESS_PERIOD)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started only to outlive its clients while playing; after being killed it is not
        // restarted without a track.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    override fun setList(list: ArrayList<MusicTrackModel>) {
        this.list = list
    }

    override fun play(track: MusicTrackModel) {
        val p = player
        // The paused current track resumes where it stopped.
        if (track == current && p != null && prepared) {
            p.start()
            // The speed is applied again because a rate set with setSpeed while the track was
            // paused was only stored.
            applySpeed(p, track)
            track.onStateChanged(MusicTrackModel.STATE_PLAY)
            startProgress()
            showForeground(track)
            return
        }

        // A different previous track is told it stopped, then release drops the old player
        // whatever state it was in.
        current?.let { if (it != track) it.onStateChanged(MusicTrackModel.STATE_STOP) }
        release()
        current = track
        val url = track.url
        // Without a URL there is nothing to prepare. current still points at the track, which
        // reports STOP.
        if (url.isNullOrEmpty()) {
            track.onStateChanged(MusicTrackModel.STATE_STOP)
            return
        }

        val newPlayer = MediaPlayer()
        player = newPlayer
        prepared = false
        newPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // The service receives all four player callbacks, and each one ignores any player other
        // than the one held in player.
        newPlayer.setOnPreparedListener(this)
        newPlayer.setOnCompletionListener(this)
        newPlayer.setOnErrorListener(this)
        newPlayer.setOnBufferingUpdateListener(this)
        try {
            newPlayer.setDataSource(url)
        } catch (e: IOException) {
            // A bad or unreadable URL throws in setDataSource. The new player is released and the
            // track reports STOP, while current stays set to it.
            release()
            track.onStateChanged(MusicTrackModel.STATE_STOP)
            return
        } catch (e: IllegalArgumentException) {
            release()
            track.onStateChanged(MusicTrackModel.STATE_STOP)
            return
        }
        // PENDING is reported and the foreground notification is shown before preparation ends, so
        // the service is already in the foreground while buffering.
        track.onStateChanged(MusicTrackModel.STATE_PENDING)
        newPlayer.prepareAsync()
        showForeground(track)
    }

    override fun pause(track: MusicTrackModel) {
        if (track != current) return
        val p = player ?: return
        if (prepared && p.isPlaying) {
            p.pause()
        } else if (!prepared) {
            // Still loading: there is nothing to pause, so the load is dropped.
            release()
            // The track stays current, so isPlaying and pause still match it, and a later play of
            // it prepares a new player from the start.
            current = track
        }
        handler.removeCallbacks(progressUpdater)
        track.onStateChanged(MusicTrackModel.STATE_PAUSE)
        // While paused, the notification stays on N and later but is detached, and the service
        // leaves the foreground.
        stopForegroundCompat(false)
    }

    override fun isPlaying(track: MusicTrackModel): Boolean {
        // Goes by the state last reported to the track, so a track that is still loading counts as
        // playing.
        return track == current &&
            (track.state == MusicTrackModel.STATE_PLAY || track.state == MusicTrackModel.STATE_PENDING)
    }

    override fun setPosition(track: MusicTrackModel, position: Int) {
        if (track != current) return
        val p = player ?: return
        if (prepared) {
            p.seekTo(position)
            // The new position is reported at once, without waiting for the next progress tick.
            // Before preparation the seek is dropped.
            track.onTimeChangedListener(p.currentPosition, p.duration)
        }
    }

    override fun setSpeed(id: Number, speed: Float) {
        // The rate is stored even when no track with this id is playing, and applied when that
        // track starts or resumes. Example: setSpeed(42, 1.5f) while track 42 is pending stores
        // 1.5f, and onPrepared applies it.
        speeds[id.toInt()] = speed
        val track = current ?: return
        val p = player ?: return
        if (track.outerId == id.toInt() && prepared && p.isPlaying) {
            applySpeed(p, track)
        }
    }

    /**
     * Unlike pause, it also forgets current, removes the notification and stops the service.
     */
    override fun forceStop() {
        current?.onStateChanged(MusicTrackModel.STATE_STOP)
        release()
        current = null
        stopForegroundCompat(true)
        stopSelf()
    }

    override fun onPrepared(mp: MediaPlayer) {
        if (mp != player) return
        prepared = true
        mp.start()
        val track = current ?: return
        applySpeed(mp, track)
        track.onStateChanged(MusicTrackModel.STATE_PLAY)
        startProgress()
    }

    override fun onCompletion(mp: MediaPlayer) {
        if (mp != player) return
        val track = current ?: return
        handler.removeCallbacks(progressUpdater)
        // The finished player is released before the next play starts, and its listeners are
        // cleared first.
        release()
        track.onStateChanged(MusicTrackModel.STATE_STOP)
        // The next track of the list follows; after the last one playback ends.
        val index = list.indexOf(track)
        if (index >= 0 && index + 1 < list.size) {
            play(list[index + 1])
        } else {
            current = null
            stopForegroundCompat(true)
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion after
     * it.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        if (mp != player) return true
        val track = current
        release()
        current = null
        track?.onStateChanged(MusicTrackModel.STATE_STOP)
        stopForegroundCompat(true)
        return true
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        if (mp != player) return
        current?.onBufferingUpdate(percent)
    }

    private fun applySpeed(mp: MediaPlayer, track: MusicTrackModel) {
        val speed = speeds[track.outerId] ?: return
        // Before Android M the stored rate is kept but never applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fields left unset in new params keep the player's own (its pitch).
            mp.playbackParams = PlaybackParams().setSpeed(speed)
        }
    }

    private fun startProgress() {
        // Removing any pending run first keeps a single progress loop going when it is started
        // again.
        handler.removeCallbacks(progressUpdater)
        handler.post(progressUpdater)
    }

    private fun release() {
        handler.removeCallbacks(progressUpdater)
        player?.let {
            // The listeners are cleared before release so that the released player can no longer
            // call back into the service.
            it.setOnPreparedListener(null)
            it.setOnCompletionListener(null)
            it.setOnErrorListener(null)
            it.setOnBufferingUpdateListener(null)
            it.release()
        }
        player = null
        prepared = false
    }

    private fun showForeground(track: MusicTrackModel) {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity. Android 12 and later require a mutability
        // flag such as FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the audio channel is prepared before a notification uses its id.
            UnitedNotificationBuilder.prepareAudioChannel(this)
            Notification.Builder(this, UnitedNotificationBuilder.AUDIO_CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(track.title ?: "")
            .setContentText(track.artist ?: "")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
        // Started as well as bound, so the service outlives the activity that bound it.
        startService(Intent(this, AudioService::class.java))
        // Each play calls this again, replacing the notification under the same id with the new
        // track's title and artist.
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun stopForegroundCompat(removeNotification: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // DETACH leaves the paused notification shown as the service leaves the foreground,
            // and REMOVE takes it away.
            stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(removeNotification)
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 7001
        /**
         * Milliseconds between progress reports.
         */
        private const val PROGRESS_PERIOD = 500L
    }
}
