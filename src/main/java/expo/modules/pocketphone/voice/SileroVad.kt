/*
 * Runs the Silero voice-activity ONNX model over 16 kHz 16-bit PCM and turns its per-window
 * probabilities into start-of-speech and end-of-speech events. SileroVad loads the model once into
 * a single-threaded session. Each Stream made by stream() keeps its own recurrent state, context
 * samples, pending audio and speech buffer, and all streams share that session. push slices audio
 * into 512-sample windows, and infer reports every window and any speech transition through
 * onEvent. Stream.close frees only the stream's sample-rate tensor, and the session is released by
 * SileroVad.close.
 */
package expo.modules.pocketphone.voice

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.max

internal class SileroVad(
  context: Context,
  val options: Options = Options(),
) {
  private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
  /**
   * Reads the whole asset into memory, and both thread pools are limited to one thread.
   */
  private val session: OrtSession = context.assets.open("silero_vad.onnx").use { stream ->
    val bytes = stream.readBytes()
    val so = OrtSession.SessionOptions()
    so.setInterOpNumThreads(1)
    so.setIntraOpNumThreads(1)
    env.createSession(bytes, so)
  }

  inner class Stream(
    private val onEvent: (Event) -> Unit,
  ) {
    // The model input is the last `CONTEXT` samples of the previous chunk followed
    // by the current chunk, i.e. [CONTEXT + WINDOW] samples.
    private val inputBuffer = FloatArray(CONTEXT + WINDOW)
    private val context = FloatArray(CONTEXT)
    /**
     * Recurrent state with shape [2, 1, 128]. It is overwritten after every run and passed back on
     * the next one.
     */
    private val rnnState = FloatArray(2 * 1 * 128)
    /**
     * Created once per stream and reused for every inference. close() releases it, which is why
     * push and close share a lock.
     */
    private val srTensor = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(SAMPLE_RATE.toLong())), longArrayOf(1))

    /**
     * With default options this holds 8000 prefix samples (500 ms) plus 960000 speech samples (60
     * s), 968000 in total.
     */
    private val speechBuffer: ShortArray = ShortArray(
      options.prefixPaddingMs
        .let { (it * SAMPLE_RATE / 1000.0).toInt() }
        .let { prefix -> (options.maxBufferedSpeechMs * SAMPLE_RATE / 1000.0).toInt() + prefix }
    )
    private var speechBufferIndex = 0
    private val prefixPaddingSamples =
      (options.prefixPaddingMs * SAMPLE_RATE / 1000.0).toInt()
    private var speechBufferMaxReached = false

    private val filter = ExpFilter(0.35)
    private var speaking = false
    private var speechDuration = 0.0
    private var silenceDuration = 0.0
    private var accumulatedSpeechMs = 0.0
    private var accumulatedSilenceMs = 0.0
    private var timestamp = 0.0
    private var extraInferenceTime = 0.0
    @Volatile
    var closed = false
    // Pending, not-yet-windowed samples. `pendingLen` is the logical length so we
    // can compact by copying instead of re-allocating on every audio chunk.
    private var pending = ShortArray(0)
    private var pendingLen = 0

    // Synchronized with close(), which must not release the sample-rate tensor inside infer().
    @Synchronized
    fun push(pcm: ShortArray, len: Int = pcm.size) {
      if (closed) return
      // Append into the pending array (doubling when full).
      if (pendingLen + len > pending.size) {
        pending = pending.copyOf(maxOf(pending.size * 2, pendingLen + len))
      }
      System.arraycopy(pcm, 0, pending, pendingLen, len)
      pendingLen += len
      var pos = 0
      // Checks closed on every window, so close() can take the lock after the current window
      // finishes.
      while (pendingLen - pos >= WINDOW && !closed) {
        infer(pending, pos)
        pos += WINDOW
      }
      if (pos > 0) {
        System.arraycopy(pending, pos, pending, 0, pendingLen - pos)
        pendingLen -= pos
      }
    }

    private fun infer(buf: ShortArray, off: Int) {
      val t0 = System.nanoTime()
      // Assemble the model input as [context (64) | current chunk (512)].
      System.arraycopy(context, 0, inputBuffer, 0, CONTEXT)
      for (i in 0 until WINDOW) {
        // Scales each 16-bit sample to about [-1, 1).
        inputBuffer[CONTEXT + i] = buf[off + i] / Short.MAX_VALUE.toFloat()
      }
      val inputTensor = OnnxTensor.createTensor(
        env,
        FloatBuffer.wrap(inputBuffer),
        longArrayOf(1, (CONTEXT + WINDOW).toLong()),
      )
      // The probability used from here on is what filter.apply returns for the raw model output,
      // not the raw output itself.
      val probability = inputTensor.use {
        val stateTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(rnnState), longArrayOf(2, 1, 128))
        stateTensor.use {
          session.run(mapOf("input" to inputTensor, "state" to stateTensor, "sr" to srTensor)).use { r ->
            val raw = (r[0].value as Array<FloatArray>)[0][0].toDouble()
            val nextState = r[1].value as Array<Array<FloatArray>>
            var idx = 0
            for (layer in 0 until 2) for (b in 0 until 128) rnnState[idx++] = nextState[layer][0][b]
            filter.apply(1.0, raw)
          }
        }
      }
      // Roll the context window: keep the last CONTEXT samples of this chunk for
      // the next inference.
      System.arraycopy(inputBuffer, CONTEXT + WINDOW - CONTEXT, context, 0, CONTEXT)
      // Each window advances the timestamp by 32 ms (512 samples at 16 kHz).
      timestamp += WINDOW_DURATION_MS

      // Once the buffer is full, later windows are dropped and logged once. Copying resumes after
      // resetWriteCursor frees space.
      val dstRemaining = speechBuffer.size - speechBufferIndex
      val take = minOf(WINDOW, dstRemaining)
      if (take > 0) {
        System.arraycopy(buf, off, speechBuffer, speechBufferIndex, take)
        speechBufferIndex += take
      } else if (!speechBufferMaxReached) {
        speechBufferMaxReached = true
        Log.w(TAG, "maxBufferedSpeech reached, ignoring further data for the current speech input")
      }

      val t1 = System.nanoTime()
      val inferenceDuration = (t1 - t0) / 1_000_000.0
      // Tracks how far inference lags behind real time, with a budget of 32 ms per window. A 40 ms
      // run adds 8 ms, a 20 ms run pays back 12 ms, and the value never goes below zero.
      extraInferenceTime = max(0.0, extraInferenceTime + inferenceDuration - WINDOW_DURATION_MS)
      if (extraInferenceTime > SLOW_INFERENCE_MS) {
        Log.w(TAG, "VAD inference is slower than realtime (${extraInferenceTime.toInt()} ms behind)")
      }

      // These durations are updated before this window's probability is examined, so
      // INFERENCE_DONE reports the state from before this window.
      if (speaking) speechDuration += WINDOW_DURATION_MS else silenceDuration += WINDOW_DURATION_MS

      onEvent(
        Event(
          type = Type.INFERENCE_DONE,
          timestampMs = timestamp,
          speechDurationMs = speechDuration,
          silenceDurationMs = silenceDuration,
          probability = probability,
          inferenceMs = inferenceDuration,
          frames = AudioFrame(buf.copyOfRange(off, off + WINDOW), SAMPLE_RATE),
          speaking = speaking,
          rawAccumulatedSilenceMs = accumulatedSilenceMs,
          rawAccumulatedSpeechMs = accumulatedSpeechMs,
        )
      )

      // With defaults, two consecutive windows above 0.5 (32 ms, then 64 ms ≥ 50 ms) start speech.
      // Any window at or below the threshold clears the count.
      if (probability > options.activationThreshold) {
        accumulatedSpeechMs += WINDOW_DURATION_MS
        accumulatedSilenceMs = 0.0
        if (!speaking && accumulatedSpeechMs >= options.minSpeechMs) {
          speaking = true
          silenceDuration = 0.0
          speechDuration = accumulatedSpeechMs
          onEvent(
            Event(
              type = Type.START_OF_SPEECH,
              timestampMs = timestamp,
              speechDurationMs = speechDuration,
              silenceDurationMs = silenceDuration,
              probability = probability,
              inferenceMs = inferenceDuration,
              frames = copySpeechBuffer(),
              speaking = true,
              rawAccumulatedSilenceMs = 0.0,
              rawAccumulatedSpeechMs = 0.0,
            )
          )
        }
      } else {
        // The comparison is strict, so with defaults 18 quiet windows end speech (576 ms > 550 ms,
        // whereas 17 windows give only 544 ms).
        accumulatedSilenceMs += WINDOW_DURATION_MS
        accumulatedSpeechMs = 0.0
        // While idle, only the last prefixPaddingSamples are kept, so a START_OF_SPEECH event
        // carries up to 500 ms of audio from before the onset.
        if (!speaking) resetWriteCursor()
        if (speaking && accumulatedSilenceMs > options.minSilenceMs) {
          speaking = false
          speechDuration = 0.0
          silenceDuration = accumulatedSilenceMs
          onEvent(
            Event(
              type = Type.END_OF_SPEECH,
              timestampMs = timestamp,
              speechDurationMs = speechDuration,
              silenceDurationMs = silenceDuration,
              probability = probability,
              inferenceMs = inferenceDuration,
              frames = copySpeechBuffer(),
              speaking = false,
              rawAccumulatedSilenceMs = 0.0,
              rawAccumulatedSpeechMs = 0.0,
            )
          )
          // Runs after the END_OF_SPEECH event has copied the buffer. The utterance's tail then
          // becomes the prefix for the next one.
          resetWriteCursor()
        }
      }

    }

    private fun resetWriteCursor() {
      // Does nothing while the buffer holds no more than the prefix. Otherwise it moves the newest
      // prefixPaddingSamples to the front.
      if (speechBufferIndex <= prefixPaddingSamples) return
      System.arraycopy(
        speechBuffer,
        speechBufferIndex - prefixPaddingSamples,
        speechBuffer,
        0,
        prefixPaddingSamples,
      )
      speechBufferIndex = prefixPaddingSamples
      speechBufferMaxReached = false
    }

    private fun copySpeechBuffer(): AudioFrame {
      return AudioFrame(speechBuffer.copyOfRange(0, speechBufferIndex), SAMPLE_RATE)
    }

    /**
     * Clears the model state, the detection state, the speech buffer and the pending samples. The
     * timestamp and lag tracking keep their values.
     */
    fun reset() {
      context.fill(0f)
      rnnState.fill(0f)
      inputBuffer.fill(0f)
      filter.reset()
      speaking = false
      speechBufferIndex = 0
      speechDuration = 0.0
      silenceDuration = 0.0
      accumulatedSpeechMs = 0.0
      accumulatedSilenceMs = 0.0
      pendingLen = 0
    }

    fun close() {
      // Set before the lock, so a push in progress stops at its next window and lets it go.
      closed = true
      // The srTensor is closed only after any push that is running has released the lock.
      synchronized(this) { srTensor.close() }
    }
  }

  data class Options(
    val minSpeechMs: Double = 50.0,
    val minSilenceMs: Double = 550.0,
    val prefixPaddingMs: Double = 500.0,
    val maxBufferedSpeechMs: Double = 60000.0,
    val activationThreshold: Double = 0.5,
  )

  /**
   * For INFERENCE_DONE, frames holds just the current window. For START_OF_SPEECH and
   * END_OF_SPEECH it holds the buffered speech, including the prefix padding.
   */
  class Event(
    val type: Type,
    val timestampMs: Double,
    val speechDurationMs: Double,
    val silenceDurationMs: Double,
    val probability: Double,
    val inferenceMs: Double,
    val frames: AudioFrame,
    val speaking: Boolean,
    val rawAccumulatedSilenceMs: Double,
    val rawAccumulatedSpeechMs: Double,
  )

  enum class Type {
    START_OF_SPEECH,
    INFERENCE_DONE,
    END_OF_SPEECH,
  }

  fun stream(onEvent: (Event) -> Unit): Stream = Stream(onEvent)

  fun close() {
    session.close()
  }

  companion object {
    const val SAMPLE_RATE = 16_000
    const val WINDOW = 512
    const val CONTEXT = 64
    /**
     * 512 * 1000 / 16000 = 32.0 ms per window.
     */
    private const val WINDOW_DURATION_MS = WINDOW * 1000.0 / SAMPLE_RATE
    private const val SLOW_INFERENCE_MS = 200.0
    private const val TAG = "PocketVad"
  }
}
