/*
 * Opens an AudioRecord on the microphone and drains it on one worker thread, passing each read to
 * the callback as a fresh copy. start and stop are synchronized against each other. The volatile
 * running flag is the only signal from stop to the worker. The worker itself stops and releases
 * the recorder when its loop ends.
 */
package app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * FRAME_BYTES follows from this: 16000 / 10 = 1600 samples, times 2 bytes, gives 3200 bytes per
 * read.
 */
private const val SAMPLE_RATE = 16_000

/** 100 ms of 16-bit mono PCM. */
private const val FRAME_BYTES = SAMPLE_RATE / 10 * 2

/**
 * Records the microphone as 16 kHz mono 16-bit little-endian PCM and hands each 100 ms frame to
 * [onFrame] on its own thread, from [start] until [stop].
 */
class AudioRouter(private val context: Context, private val onFrame: (ByteArray) -> Unit) {
    @Volatile
    private var running = false
    private var worker: Thread? = null

    @Synchronized
    fun start() {
        if (running) return
        // When the permission is missing, check throws IllegalStateException with this message
        // before any recorder is built.
        check(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) { "Willy has no microphone permission." }
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        // maxOf keeps the buffer at no less than two frames (6400 bytes), even when the platform
        // minimum is smaller.
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, 2 * FRAME_BYTES))
        record.startRecording()
        running = true
        worker = thread(name = "AudioRouter") {
            val frame = ByteArray(FRAME_BYTES)
            try {
                while (running) {
                    val read = record.read(frame, 0, frame.size)
                    // A negative count is an AudioRecord error code; the loop ends and finally
                    // releases the recorder.
                    if (read < 0) break
                    // frame is reused on the next read, so copyOf gives the callback its own array
                    // of exactly read bytes.
                    if (read > 0) onFrame(frame.copyOf(read))
                }
            } finally {
                // Clearing running here lets a later start open a new recorder after the worker
                // has ended on an error.
                running = false
                record.stop()
                record.release()
            }
        }
    }

    @Synchronized
    fun stop() {
        running = false
        // join waits until the worker has left its loop and released the recorder, so the
        // microphone is free when stop returns.
        worker?.join()
        worker = null
    }
}
