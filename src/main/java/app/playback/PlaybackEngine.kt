package app.playback

import K.C_2
import K.D_2
import K.b_2
import K.u_2
import R.W0_2
import R.w_2
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class PlaybackEngine(private val context: Context) {

    private var player: w_2? = null
    private var loaded: Boolean = false
    private var rate: Float = 1f

    private var outputLatency: Double = 0.0
    init {
        createPlayer()
        estimateLatency() // Estimate latency at initialization
    }

    private fun estimateLatency() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // For Android API 24 (Nougat) and above
            val sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            val sampleRate = sampleRateString.toInt()

            val bufferSizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            val bufferSize = bufferSizeString.toInt()

            val nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC).toDouble()

            // With, for example, 256 frames per buffer at 48000 Hz, this gives about 0.00533 s,
            // which the tripling below turns into about 0.016 s.
            outputLatency = bufferSize / sampleRate.toDouble()
            // Scale by the ratio of the native output rate to the reported rate
            if (nativeSampleRate != sampleRate.toDouble()) {
                outputLatency *= nativeSampleRate / sampleRate
            }
        } else {
            // For older Android versions
            val minSize = AudioTrack.getMinBufferSize(
                44100, // Common sample rate
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // Integer division by 4 turns the byte count into frames, since one 16-bit stereo
            // frame is 4 bytes. A 3528-byte minimum gives 882 frames, or 0.02 s.
            outputLatency = minSize/4 / 44100.0
        }

        // Triple the estimate
        outputLatency += 2 * outputLatency
        println("Estimated output latency: $outputLatency seconds")
    }

    private fun createPlayer() {
        val audioAttributes = b_2.e_2()
            .c(1)
            .b(2)
            .a()

        player = w_2.b_2(context)
            .j(audioAttributes, true)
            .e()

        player?.a(W0_2.c)
    }

    /**
     * Set the playback rate (speed).
     */
    fun setRate(value: Float) {
        rate = value
        player?.d(C_2(value))
    }

    /**
     * Return the current playback position in seconds.
     */
    fun getCurrentPosition(): Double {
        // Without a player the raw term is 0, so the result is -outputLatency + 0.010.
        val pos = (player?.E()?.div(1000.0) ?: 0.0) - outputLatency + 0.010 //add an extra 10ms
        return pos
    }

    fun getOutputLatency(): Double {
        return outputLatency
    }

    /**
    * Load audio from a remote URI and begin playback once ready.
    *
    */

    fun loadAndPlay(fileUrl: String, desiredStartSeconds: Double, onComplete: () -> Unit) {

        println("Called loadandPlayAudio")

        // The clock starts before loading, so the time spent loading is added to the seek target.
        val startTimeMs = System.currentTimeMillis() // Track start time

        // Build the media item from the URL.
        val mediaItem = u_2.b(fileUrl)

        player?.z(mediaItem)

        player?.e()

        // Start offset in ms, corrected for the output latency
        val startDelayMs = (desiredStartSeconds * 1000 - outputLatency * 1000).toLong()

        // The flag is atomic because the listener sets it while the coroutine loop reads it.
        val isReadyFlag = AtomicBoolean(false)

        player?.r(object : D_2.d_2 {
            override fun R(state: Int) {
                // 3 is the ready state
                if (state == 3) {
                    isReadyFlag.set(true)
                    val elapsedTime = System.currentTimeMillis() - startTimeMs
                    val nowShouldBeAt = startDelayMs + elapsedTime
                    println("In Ready State, GetCurrentPosition: ${player?.E()}, Should be at: $nowShouldBeAt")
                }
            }
        })

        player?.f()

        // Seek from within a coroutine once the player is ready
        GlobalScope.launch(Dispatchers.Main) {
            // This polls every 10 ms. If state 3 is never reported, the loop keeps running and
            // onComplete is never called.
            while (!isReadyFlag.get()) {
                println("Waiting another 10ms for isPlaying()")
                delay(10)
            }
                // Once ready, seek to where playback should be by now.
                val elapsedTime = System.currentTimeMillis() - startTimeMs
                // For example, with a 2.0 s start, 0.016 s latency and 300 ms spent loading, the
                // target is 1984 + 300 = 2284 ms.
                val newNowShouldBeAtMs = startDelayMs + elapsedTime
                println("About to perform first seek to: $newNowShouldBeAtMs")
                player?.D(newNowShouldBeAtMs)

            // This runs on the main dispatcher, only after the seek has been issued.
            onComplete()
        }
    }

    fun stop() {
        player?.apply {
            h(false)
            D(0)
            // This runs only when a player exists, because apply is reached through a safe call.
            loaded = false
        }
    }
}
