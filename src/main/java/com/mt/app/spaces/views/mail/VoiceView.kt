/*
 * Displays one voice message with a play button, a waveform seek bar, a duration label and a
 * playback-speed toggle. setModel must be called first: it stores the model, resets the speed,
 * draws the waveform, colours everything by whether the message was received and wires the click
 * handlers. The player side then pushes updates through setPosition, setTotal and setState, which
 * route into setDuration to refresh the label and bar. Speed changes and seeks flow back out
 * through AudioServiceGetter, keyed by the model's outerId, and through AudioCenter, which takes
 * the model itself.
 */
package com.mt.app.spaces.views.mail

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.masoudss.lib.SeekBarOnProgressChanged
import com.masoudss.lib.WaveformSeekBar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.mail.VoiceModel
import com.mt.app.spaces.utils.AudioServiceGetter
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.utils.VoiceUtils
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.files.IMusicView

class VoiceView(context: Context) : ConstraintLayout(context), SeekBarOnProgressChanged,
    IMusicView {
    private val playButton: AppCompatImageView
    private val waveformSeekBar: WaveformSeekBar
    private val voiceDuration: TextView
    private val voiceSpeed: ButtonView
    private val userContainer: LinearLayout
    private val date: TextView
    private val unlistened: AppCompatImageView

    /**
     * Playback progress and length in the same units; setDuration shows them as text through
     * Toolkit.microsecondsToString and divides them by 1000 for the seek bar.
     */
    private var position: Long = 0
    private var total: Long = 0

    /**
     * One of the SPEED keys; it applies only to the current model, since setModel resets it to
     * SPEED.X1.
     */
    private var currentSpeed = 1

    /**
     * Read only inside setModel, so it has to be set before setModel for the standalone
     * background, padding, user and date to appear.
     */
    var solo = false

    object SPEED {
        const val X1 = 1
        const val X15 = 2
        const val X2 = 3
    }

    /**
     * Both maps are keyed by the SPEED constants; value lookups elsewhere fall back to 1.0f when a
     * key is missing.
     */
    private val SPEED_TO_TITLE =
        hashMapOf(
            SPEED.X1 to SpacesApp.s(R.string.speed_1x),
            SPEED.X15 to SpacesApp.s(R.string.speed_1_5x),
            SPEED.X2 to SpacesApp.s(R.string.speed_2x)
        )
    private val SPEED_TO_VALUE =
        hashMapOf(SPEED.X1 to 1f, SPEED.X15 to 1.5f, SPEED.X2 to 2f)

    /**
     * Typed as MusicTrackModel, though setModel assigns a VoiceModel; setDuration reads its state
     * and the speed calls read its outerId.
     */
    private var voiceModel: MusicTrackModel? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.voice_view, this, true)

        playButton = findViewById(R.id.play)

        waveformSeekBar = findViewById<WaveformSeekBar>(R.id.waveform).apply {
            setOnProgressChanged(this@VoiceView)
        }
        voiceDuration = findViewById(R.id.voice_duration)
        voiceSpeed = findViewById<ButtonView>(R.id.voice_speed).apply {
            makeThin()
        }

        userContainer = findViewById(R.id.user_container)

        date = findViewById(R.id.date)

        unlistened = findViewById(R.id.unlistened)
    }

    fun setModel(model: VoiceModel) {
        voiceModel = model

        // Starting every model at 1x keeps a reused view from carrying the previous message's
        // speed into this one.
        currentSpeed = SPEED.X1
        voiceSpeed.text = SPEED_TO_TITLE[currentSpeed]

        total = model.duration

        // The decoded waveform is resampled to one value per bar across the screen width, using
        // integer division of the display width by BAR_WIDTH, so leftover pixels get no bar.
        waveformSeekBar.setSampleFrom(
            VoiceUtils.interpolateArray(
                VoiceUtils.decodeWaveform(
                    model.waveform
                ),
                Toolkit.displaySize.x / VoiceUtils.BAR_WIDTH
            ).toIntArray()
        )

        voiceDuration.text = model.durationStr

        //Color by message owner
        if (model.received) {
            val mediumColor = R.color.standard_dark_blue
            val lightColor = R.color.voice_bar_inactive_received

            playButton.background = SpacDrawableUtils.getCircleBackground(
                R.color.transparent,
                mediumColor
            )

            playButton.setColorFilter(SpacesApp.c(mediumColor), PorterDuff.Mode.SRC_IN)
            waveformSeekBar.setWaveBackgroundColor(SpacesApp.c(lightColor))
            waveformSeekBar.setWaveProgressColor(SpacesApp.c(R.color.voice_bar_received))
            voiceSpeed.background = SpacDrawableUtils.getCorneredRectStroke(mediumColor, 2, 1)
            voiceSpeed.setTextColorUno(mediumColor)
            // Each tap advances X1 to X15 to X2 and back to X1. The two faster speeds switch to a
            // filled background with white text, while 1x returns to the outlined style. The new
            // rate is sent to the audio service at once, and nothing is sent when
            // AudioServiceGetter.get() returns null.
            voiceSpeed.setOnClickListener {
                when (currentSpeed) {
                    SPEED.X1 -> {
                        currentSpeed = SPEED.X15
                        voiceSpeed.setTextColorUno(R.color.colorWhite)
                        it.background = SpacDrawableUtils.getCorneredRect(mediumColor, 2)
                    }
                    SPEED.X15 -> {
                        currentSpeed = SPEED.X2
                        voiceSpeed.setTextColorUno(R.color.colorWhite)
                        it.background = SpacDrawableUtils.getCorneredRect(mediumColor, 2)
                    }
                    SPEED.X2 -> {
                        currentSpeed = SPEED.X1
                        voiceSpeed.setTextColorUno(mediumColor)
                        it.background = SpacDrawableUtils.getCorneredRectStroke(mediumColor, 2, 1)
                    }
                }

                AudioServiceGetter.get()?.setSpeed(
                    model.outerId,
                    SPEED_TO_VALUE.getOrElse(currentSpeed) { 1.0f })

                voiceSpeed.text = SPEED_TO_TITLE[currentSpeed]
            }

            val background = SpacDrawableUtils.getCircleBackground(
                R.color.message_background
            )
            // The unlistened marker's circle uses the received-message background colour, and its
            // icon takes the same medium colour as the play button.
            unlistened.background = background
            unlistened.setColorFilter(
                SpacesApp.c(mediumColor),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            // Sent messages use the same layout and speed cycle as the received branch, only with
            // the green palette and the sender's own message background.
            val mediumColor = R.color.standard_green
            val lightColor = R.color.voice_bar_inactive

            playButton.background = SpacDrawableUtils.getCircleBackground(
                R.color.transparent,
                mediumColor
            )
            playButton.setColorFilter(
                SpacesApp.c(mediumColor),
                PorterDuff.Mode.SRC_IN
            )
            waveformSeekBar.setWaveBackgroundColor(SpacesApp.c(lightColor))
            waveformSeekBar.setWaveProgressColor(SpacesApp.c(R.color.voice_bar))
            voiceSpeed.background = SpacDrawableUtils.getCorneredRectStroke(mediumColor, 2, 1)
            voiceSpeed.setTextColorUno(mediumColor)
            voiceSpeed.setOnClickListener {
                when (currentSpeed) {
                    SPEED.X1 -> {
                        currentSpeed = SPEED.X15
                        voiceSpeed.setTextColorUno(R.color.colorWhite)
                        it.background = SpacDrawableUtils.getCorneredRect(mediumColor, 2)
                    }
                    SPEED.X15 -> {
                        currentSpeed = SPEED.X2
                        voiceSpeed.setTextColorUno(R.color.colorWhite)
                        it.background = SpacDrawableUtils.getCorneredRect(mediumColor, 2)
                    }
                    SPEED.X2 -> {
                        currentSpeed = SPEED.X1
                        voiceSpeed.setTextColorUno(mediumColor)
                        it.background = SpacDrawableUtils.getCorneredRectStroke(mediumColor, 2, 1)
                    }
                }

                AudioServiceGetter.get()?.setSpeed(
                    model.outerId,
                    SPEED_TO_VALUE.getOrElse(currentSpeed) { 1.0f })

                voiceSpeed.text = SPEED_TO_TITLE[currentSpeed]
            }

            val background = SpacDrawableUtils.getCircleBackground(
                R.color.message_my_background
            )
            unlistened.background = background
            unlistened.setColorFilter(
                SpacesApp.c(mediumColor),
                PorterDuff.Mode.SRC_IN
            )
        }

        if (model.unlistened) {
            unlistened.visibility = VISIBLE
        } else {
            unlistened.visibility = GONE
        }

        // Runs here whatever the state is, because only the STOP branch of setState calls it
        // again.
        setDuration()

        setState(model.state)

        playButton.setOnClickListener {
            // 66: toggle playback of this voice message
            Observation.instance.post(66, model)
        }

        // Standalone mode wraps the voice in a received or sent message background with 12 dp
        // padding and shows the sender and date. Otherwise these are hidden and the background and
        // padding are cleared, so switching modes between calls leaves nothing behind.
        if (solo) {
            setBackground(
                if (model.received) SpacesApp.d(R.drawable.mail_message_background) else SpacesApp.d(R.drawable.mail_my_message_background)
            )

            val padding = Toolkit.dpToPx(12)
            setPadding(padding, padding, padding, padding)

            userContainer.removeAllViews()
            model.user?.display(context)?.let {
                userContainer.addView(it)
            }
            userContainer.visibility = VISIBLE

            date.text = model.date
            date.visibility = VISIBLE
        } else {
            setBackground(null)

            userContainer.visibility = GONE
            date.visibility = GONE

            setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Only hides the marker; the model's unlistened flag is left as it was, so a later setModel
     * with that model shows it again.
     */
    fun listen() {
        unlistened.visibility = GONE
    }

    /**
     * Returns early when the value is unchanged, so repeated progress ticks do not post redundant
     * UI updates; for example, two calls with 1500 cause only one refresh.
     */
    override fun setPosition(position: Int): IMusicView {
        val newPos = position.toLong()

        if (this.position == newPos) {
            return this
        }

        this.position = newPos
        setDuration()

        return this
    }

    override fun setTotal(total: Int): IMusicView {
        val newTotal = total.toLong()

        if (this.total == newTotal) {
            return this
        }

        this.total = newTotal
        setDuration()

        return this
    }

    /**
     * Stop and pause reset the service speed to 1f without touching currentSpeed, so entering play
     * or pending reapplies the chosen speed, for example 2f after the user picked 2x. With no
     * model the id sent is 0L.
     */
    override fun setState(state: Int) {
        when (state) {
            // stopped
            MusicTrackModel.STATE_STOP -> {
                position = 0
                setDuration()

                playButton.setImageResource(R.drawable.ic_audioplayer_play)
                playButton.setPadding(
                    Toolkit.dpToPx(12), Toolkit.dpToPx(10),
                    Toolkit.dpToPx(8), Toolkit.dpToPx(10)
                )
                playButton.contentDescription = SpacesApp.s(R.string.audio_player_play)

                AudioServiceGetter.get()
                    ?.setSpeed(
                        voiceModel?.outerId ?: 0L,
                        1f
                    )
            }
            // playing or preparing
            MusicTrackModel.STATE_PENDING,
            MusicTrackModel.STATE_PLAY -> {
                playButton.setImageResource(R.drawable.ic_audioplayer_pause)
                val padding = Toolkit.dpToPx(10)
                playButton.setPadding(padding, padding, padding, padding)
                playButton.contentDescription = SpacesApp.s(R.string.audio_player_stop)

                AudioServiceGetter.get()
                    ?.setSpeed(
                        voiceModel?.outerId ?: 0L,
                        SPEED_TO_VALUE.getOrElse(currentSpeed) { 1.0f })
            }
            // paused
            MusicTrackModel.STATE_PAUSE -> {
                playButton.setImageResource(R.drawable.ic_audioplayer_play)
                playButton.setPadding(
                    Toolkit.dpToPx(12), Toolkit.dpToPx(10),
                    Toolkit.dpToPx(8), Toolkit.dpToPx(10)
                )
                playButton.contentDescription = SpacesApp.s(R.string.audio_player_play)

                AudioServiceGetter.get()
                    ?.setSpeed(
                        voiceModel?.outerId ?: 0L,
                        1f
                    )
            }
        }

        // Only a STOP state disables seeking; every other state value leaves the bar enabled.
        waveformSeekBar.isEnabled = state != MusicTrackModel.STATE_STOP
    }

    override fun setBuffered(buffered: Int) {

    }

    /**
     * The label shows the total when the stored model is stopped and the position otherwise; it
     * checks voiceModel's state, not the state passed to setState. The bar gets values divided by
     * 1000, for example a position of 2500000 becomes progress 2500.0. Passing withSeekBar as
     * false refreshes only the label.
     */
    private fun setDuration(withSeekBar: Boolean = true) {
        SpacesApp.runUI {
            if (voiceModel?.state == MusicTrackModel.STATE_STOP) {
                voiceDuration.text = Toolkit.microsecondsToString(total)
            } else {
                voiceDuration.text = Toolkit.microsecondsToString(position)
            }

            if (withSeekBar) {
                waveformSeekBar.setMaxProgress(total.toFloat() / 1000)
                waveformSeekBar.setProgress(position.toFloat() / 1000)
            }
        }
    }

    /**
     * Only user drags are acted on, so the setProgress calls in setDuration do not loop back into
     * AudioCenter. Progress is multiplied by 1000 to undo setDuration's scaling, for example
     * 2500.0 back to 2500000. Only the label is then refreshed, since the bar already shows the
     * dragged position.
     */
    override fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean) {
        if (fromUser && voiceModel != null) {
            AudioCenter.instance.setPosition(
                voiceModel!!,
                (progress * 1000).toLong()
            )
            position = (progress * 1000).toLong()
            setDuration(false)
        }
    }
}
