package com.mt.app.spaces.interfaces

import com.mt.app.spaces.models.files.MusicTrackModel

/**
 * The audio playback service as bound clients see it.
 */
interface IAudioService {
    /**
     * The queue that play() moves along when a track ends.
     */
    fun setList(list: ArrayList<MusicTrackModel>)

    /**
     * Starts the track, or resumes it when it is the paused current track.
     */
    fun play(track: MusicTrackModel)

    fun pause(track: MusicTrackModel)

    fun isPlaying(track: MusicTrackModel): Boolean

    /**
     * position in milliseconds; only the current track is moved.
     */
    fun setPosition(track: MusicTrackModel, position: Int)

    /**
     * Playback rate for the track with this outer id, when it is the current one.
     */
    fun setSpeed(id: Number, speed: Float)

    /**
     * Stops playback at once and lets the service end.
     */
    fun forceStop()
}
