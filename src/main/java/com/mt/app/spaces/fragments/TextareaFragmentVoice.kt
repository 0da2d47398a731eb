/*
 * Records a voice message while a button is held and passes the finished file to upload. The touch
 * listener runs the gesture: a press starts the recorder and the recording UI, a drag moves a
 * floating button and can cancel or lock the recording, and lifting the finger stops and uploads
 * unless the recording is locked. A self-reposting handler runnable refreshes the timer, notifies
 * the fragment now and then, and ends the recording at the maximum duration. The recorder, the
 * output file and the flags are shared state across these paths, and each entry point returns
 * quietly once the weakly held fragment is gone.
 */
package com.mt.app.spaces.fragments

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.classes.FileUtils
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.controllers.MessagesController
import com.mt.app.spaces.models.mail.VoiceModel
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.TimeSource

/**
 * Reaches the fragment only through textareaFragment, so this object does not keep a destroyed
 * fragment alive.
 */
class TextareaFragmentVoice(fragment: TextareaFragment) {
    private var isRecording = false
    private var audioFile: File? = null
    private var recorder: MediaRecorder? = null

    private var initialX = 0f
    private var initialY = 0f
    private var buttonStartX = 0f
    private var buttonStartY = 0f
    private var isRecordingLocked = false
    /**
     * Monotonic mark used only for the one-second minimum in stopRecording; the wall-clock
     * startTime drives the timer text and the maximum duration.
     */
    private var recordStartTime: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Passed as the first argument of MessagesController.uploadVoice when a finished recording is
     * uploaded.
     */
    var idForVoice = 0L
    /**
     * Remembers whether the shared player was playing at start, so stopRecording resumes it
     * exactly once.
     */
    private var isAudioPlayingBeforeRecording = false
    private var startTime: Long = 0L
    private var voiceModel: VoiceModel? = null

    val textareaFragment = WeakReference(fragment)

    fun getVoiceModel(): VoiceModel? {
        return voiceModel
    }

    fun getAudioFile(): File? {
        return audioFile
    }

    fun setAudioFile(audioFile: File?) {
        this.audioFile = audioFile
    }

    fun isRecordingLocked(): Boolean {
        return isRecordingLocked
    }

    fun setRecordingLocked(isRecordingLocked: Boolean) {
        this.isRecordingLocked = isRecordingLocked
    }

    fun setupVoiceRecording(button: View) {
        val fragment = textareaFragment.get() ?: return
        val context = fragment.context ?: return
        // Only the permission case and DOWN, UP and MOVE are consumed; any other action returns
        // false and leaves the recording state unchanged.
        button.setOnTouchListener { view, event ->
            when {
                // Without microphone permission a press only launches the request and every touch
                // is consumed, so no recording starts until permission is granted.
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        fragment.requestVoiceRecord.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                    }
                    return@setOnTouchListener true
                }
                event.action == MotionEvent.ACTION_DOWN -> {
                    initialX = event.rawX
                    initialY = event.rawY
                    // Clears any lock left over from the previous gesture.
                    isRecordingLocked = false

                    (context as? MailDialogActivity)?.getDraggableRecordButton()?.let {
                        // Centers the floating button on the finger with its bottom edge at the
                        // touch point; buttonStartX/Y keep this start so moves are offset from it.
                        it.x = event.rawX - it.width / 2
                        it.y = event.rawY - it.height
                        buttonStartX = it.x
                        buttonStartY = it.y
                        it.visibility = View.VISIBLE
                    }

                    // Hides the real button while the floating copy follows the finger.
                    view.visibility = View.INVISIBLE
                    startRecording()
                    fragment.showRecordingUI()
                    return@setOnTouchListener true
                }
                event.action == MotionEvent.ACTION_UP -> {
                    // A locked recording is not ended by lifting the finger, and isRecording is
                    // false when start failed or a cancel or the timer already stopped it.
                    if (!isRecordingLocked && isRecording) {
                        stopRecording(true)
                        // A null file means stopRecording discarded the recording, so the UI is
                        // reset without a sent state.
                        audioFile?.let { file ->
                            handleRecordedAudio(file)
                            fragment.resetRecordingUI(true)
                        } ?: fragment.resetRecordingUI(false)
                    }
                    return@setOnTouchListener true
                }
                event.action == MotionEvent.ACTION_MOVE -> {
                    if (isRecordingLocked) return@setOnTouchListener true

                    val deltaX = event.rawX - initialX
                    val deltaY = event.rawY - initialY

                    (context as? MailDialogActivity)?.getDraggableRecordButton()?.let {
                        it.x = buttonStartX + deltaX
                        it.y = buttonStartY + deltaY
                    }

                    // Dragging left cancels, dragging up locks the recording
                    when {
                        // Cancel is checked before lock, so a diagonal drag past both limits
                        // cancels. Example: rawX going from 500 to 290 gives deltaX -210, which
                        // cancels; the later UP then finds isRecording false.
                        deltaX < -200 -> {
                            cancelRecording()
                            return@setOnTouchListener true
                        }
                        // Runs once per gesture, because the early return above ignores all later
                        // moves.
                        deltaY < -200 -> lockRecording()
                    }
                    return@setOnTouchListener true
                }
            }

            false
        }
    }

    private fun lockRecording() {
        val fragment = textareaFragment.get() ?: return
        val context = fragment.context ?: return
        isRecordingLocked = true

        val areaLocation = fragment.getAreaLocation()
        val recordButton = (context as? MailDialogActivity)?.getDraggableRecordButton()
        // Slides the floating button back to its start x and just above the text area
        // (areaLocation[1] is its y), then hides it.
        recordButton?.animate()
            ?.x(buttonStartX)
            ?.y((areaLocation[1] - recordButton.height).toFloat())
            ?.setDuration(300)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    recordButton.visibility = View.INVISIBLE
                }
            })?.start()
        fragment.showLockedRecordingUI()
    }

    private fun startRecording() {
        try {
            recordStartTime = TimeSource.Monotonic.markNow()
            initializeRecorder()
            // initializeRecorder has already set source, format, encoder and output, which
            // MediaRecorder needs before prepare and start.
            recorder?.prepare()
            recorder?.start()
            // Set only after start succeeds; on an exception it stays false, so release and timer
            // paths do nothing.
            isRecording = true

            isAudioPlayingBeforeRecording = AudioCenter.instance.isPlaying
            // Pauses shared playback so it is not captured by the microphone.
            AudioCenter.instance.pause()
            startTime = System.currentTimeMillis()
            // Starts the timer loop, which keeps reposting itself every 100 ms while isRecording
            // is true.
            SpacesApp.instance.handler.post(updateTimer)
        } catch (t: Exception) {
            recorder?.release()
            recorder = null
            SpacesApp.showError(t)
        }
    }

    fun cancelRecording() {
        val fragment = textareaFragment.get() ?: return
        stopRecording(false)
        fragment.resetRecordingUI(false)
    }

    fun stopRecording(save: Boolean) {
        try {
            // Cleared first so a timer run already queued stops reposting itself.
            isRecording = false

            if (isAudioPlayingBeforeRecording) {
                isAudioPlayingBeforeRecording = false
                AudioCenter.instance.toggle()
            }
            SpacesApp.instance.handler.removeCallbacks(updateTimer)
            try {
                recorder?.stop()
            } catch (e: Exception) {
                // stop throws when no usable data was written; the file cannot be kept.
                audioFile?.delete()
                audioFile = null
            }
            recorder?.release()
            recorder = null

            // Discard recordings shorter than a second or when not saving
            val now = TimeSource.Monotonic.markNow()
            // Elvis binds tighter than <, so a missing start mark counts as 1000 ms and keeps the
            // file. Example: a 0.8 s press gives 800 < 1000 and the file is deleted.
            if (recordStartTime?.let { (now - it).inWholeMilliseconds } ?: 1000L < 1000 || !save) {
                audioFile?.delete()
                audioFile = null
            }
        } catch (t: Exception) {
            SpacesApp.showError(t)
        }
    }

    private fun initializeRecorder() {
        val fragment = textareaFragment.get() ?: return
        val context = fragment.context ?: return
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        audioFile = File(SpacesApp.instance.cacheDir, "VOICE_$timeStamp.webm")
        // API 31+ builds the recorder with a context; older levels use the no-argument constructor
        // and choose OPUS from API 29 and AAC below that.
        recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.WEBM)
                setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                setOutputFile(audioFile?.absolutePath)
                // Mono audio at 48 kHz, encoded at 192 kbps.
                setAudioEncodingBitRate(192000)
                setAudioSamplingRate(48000)
                setAudioChannels(1)
            }
        } else {
            MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.WEBM)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                } else {
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                }
                setOutputFile(audioFile?.absolutePath)
                setAudioEncodingBitRate(192000)
                setAudioSamplingRate(48000)
                setAudioChannels(1)
            }
        })
    }

    /**
     * One shared instance, so removeCallbacks in stopRecording can cancel the posted loop.
     */
    val updateTimer = TimerRunnable()

    inner class TimerRunnable : Runnable {
        // Counts down over ten runs and fires on the eleventh, so sendTextChangedWithVoice runs
        // about every 1.1 s; the count carries over between recordings.
        private var changedCnt = 10
        override fun run() {
            val fragment = textareaFragment.get()
            fragment ?: return
            if (isRecording) {
                fragment.updateTimerText()
                if (changedCnt == 0) {
                    fragment.sendTextChangedWithVoice()
                    changedCnt = 10
                } else {
                    changedCnt--
                }
                // Whole seconds since start, compared with the server limit or 3600 s (one hour)
                // when none is known.
                val duration = (System.currentTimeMillis() - startTime) / 1000
                if (duration >= (MessagesController.getMaxVoiceDuration() ?: 3600)) {
                    // Clears isRecording, so the postDelayed below queues one last run, which then
                    // returns without reposting.
                    stopRecording(true)
                    audioFile?.let { file ->
                        handleRecordedAudio(file)
                        fragment.resetRecordingUI(true)
                    } ?:
                    fragment.resetRecordingUI(false)
                }
                SpacesApp.instance.handler.postDelayed(this, 100)
            }
        }
    }

    /**
     * The third field is hundredths, not seconds. Example: 75,430 ms gives 7543 hundredths, so 43,
     * and 75 seconds, so "01:15:43".
     */
    fun textForTimer(): String {
        val millis = System.currentTimeMillis() - startTime
        val hundredths = (millis / 10).toInt()
        val totalSeconds = (millis / 1000).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", minutes, seconds, hundredths % 100)
    }

    fun removeVoiceModel() {
        voiceModel = null
    }

    /**
     * Each upload callback checks isAdded again, because the fragment may detach while the upload
     * is running. Only the failure path is wrapped in runUI.
     */
    fun handleRecordedAudio(file: File) {
        val fragment = textareaFragment.get() ?: return
        val context = fragment.context ?: return
        if (!fragment.isAdded) return
        fragment.beforeLoadVoice()
        MessagesController.uploadVoice(idForVoice, file, { model ->
            if (!fragment.isAdded) return@uploadVoice
            // Falls back to an empty path when the real path cannot be resolved.
            model.loadFilePath = FileUtils.getRealPath(context, Uri.fromFile(file)) ?: ""
            voiceModel = model
            fragment.addVoiceMessage(model)
        }, {
            if (!fragment.isAdded) return@uploadVoice
            SpacesApp.runUI {
                fragment.onLoadVoiceFail()
            }
        })
    }
}
