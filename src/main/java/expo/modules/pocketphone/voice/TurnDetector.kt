package expo.modules.pocketphone.voice

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.IOException
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * End-of-turn detection: SmartTurn v3.2 reads the audio of a turn and scores whether it is a
 * finished thought.
 *
 * Preprocessing is Whisper's, reimplemented rather than linked: 8 seconds padded at the FRONT, a
 * 400-point Hann STFT hopped 160, 80 mel bins slaney-normalized, log10, clamped to max-8, scaled
 * to /4+1. Features are laid out bin-major as [1, N_MELS, FRAMES].
 */
class TurnDetector @Throws(OrtException::class, IOException::class) constructor(context: Context) {
  private val env = OrtEnvironment.getEnvironment()
  /**
   * The model is read fully into memory, and the asset stream is closed once the session is built.
   */
  private val session = context.assets.open("smart-turn-v3.2-cpu.onnx").use { stream ->
    val bytes = stream.readBytes()
    val options = OrtSession.SessionOptions()
    options.setInterOpNumThreads(1)
    options.setIntraOpNumThreads(2)
    env.createSession(bytes, options)
  }

  // Whisper's feature extractor, computed once: the window and the filterbank don't move.
  private val window = FloatArray(N_FFT) { (0.5 - 0.5 * cos(2 * PI * it / N_FFT)).toFloat() }
  private val mel = melFilters()
  private val fft = Fft(N_FFT)

  /** Scores the first [len] samples of [pcm]. Only the last 8 seconds of them are used; shorter
      audio is padded with silence at the front. */
  fun predict(pcm: ShortArray, len: Int = pcm.size): Result {
    val start = System.nanoTime()
    val audio = FloatArray(N_SAMPLES)
    val keep = minOf(len, audio.size)
    val from = len - keep
    // Dividing by 32768 maps samples into [-1, 1). For example, len 48000 (3 s) fills
    // audio[80000..127999]. With len 200000, from is 72000 and only the last 128000 samples are
    // kept.
    for (i in 0 until keep) audio[audio.size - keep + i] = pcm[from + i] / 32768f
    val features = logMel(audio)
    OnnxTensor.createTensor(env, FloatBuffer.wrap(features), longArrayOf(1, N_MELS.toLong(), FRAMES.toLong())).use { input ->
      session.run(mapOf("input_features" to input)).use { result ->
        val prob = when (val value = result.get(0).value) {
          is Array<*> -> (value[0] as FloatArray)[0].toDouble()
          is FloatArray -> value[0].toDouble()
          else -> 0.0
        }
        // The verdict is strictly above 0.5, and inferenceMs includes feature extraction as well
        // as inference.
        return Result(prob, prob > THRESHOLD, (System.nanoTime() - start) / 1_000_000.0)
      }
    }
  }

  private fun logMel(x: FloatArray): FloatArray {
    // Zero-mean unit-variance, Whisper's normalization: one utterance's loudness can't move a verdict.
    val mean = x.average()
    // The 1e-7 keeps an all-silent buffer from dividing by zero.
    val scale = 1.0 / sqrt(x.sumOf { (it - mean) * (it - mean) } / x.size + 1e-7)
    val xn = FloatArray(x.size) { ((x[it] - mean) * scale).toFloat() }

    // center=True reflect-pads by N_FFT/2 on each side, so frame 0 is centered at t=0.
    val padded = FloatArray(xn.size + N_FFT)
    // The reflection skips the edge sample: padded[0] = xn[200] down to padded[199] = xn[1].
    for (i in 0 until N_FFT / 2) padded[i] = xn[N_FFT / 2 - i]
    System.arraycopy(xn, 0, padded, N_FFT / 2, xn.size)
    // The tail mirrors the same way: padded[200 + n] = xn[n - 2], where n is xn.size.
    for (i in 0 until N_FFT / 2) padded[N_FFT / 2 + xn.size + i] = xn[xn.size - 2 - i]

    val power = FloatArray(N_FFT / 2 + 1)
    val re = FloatArray(N_FFT)
    val im = FloatArray(N_FFT)
    val mels = Array(N_MELS) { FloatArray(FRAMES) }
    var globalMax = Double.NEGATIVE_INFINITY

    // The padded length is 128400, so the last frame starts at 799 * 160 = 127840 and ends at
    // 128240. Like Whisper, this keeps 800 frames rather than 801.
    for (t in 0 until FRAMES) {
      val offset = t * HOP
      for (i in 0 until N_FFT) { re[i] = padded[offset + i] * window[i]; im[i] = 0f }
      fft.transform(re, im)
      for (k in power.indices) power[k] = re[k] * re[k] + im[k] * im[k]
      for (m in 0 until N_MELS) {
        var energy = 0.0
        val filter = mel[m]
        for (k in power.indices) energy += filter[k] * power[k]
        // The 1e-10 floor keeps log10 finite for silent frames.
        val db = log10(maxOf(1e-10, energy))
        mels[m][t] = db.toFloat()
        if (db > globalMax) globalMax = db
      }
    }

    // Values are kept within 8 decades of the loudest value, then mapped by (x+4)/4. For example,
    // with a max of 2.0 the floor is -6, and they become 1.5 and -0.5.
    val floor = (globalMax - 8.0).toFloat()
    val out = FloatArray(N_MELS * FRAMES)
    for (m in 0 until N_MELS) for (t in 0 until FRAMES) {
      val clamped = maxOf(mels[m][t], floor)
      out[m * FRAMES + t] = (clamped + 4f) / 4f
    }
    return out
  }

  private fun melFilters(): Array<FloatArray> {
    fun hzToMel(hz: Double): Double {
      val minLogHz = 1000.0
      // Slaney scale: linear below 1 kHz (3 mels per 200 Hz), logarithmic above it, with 1000 Hz
      // at mel 15.
      val logstep = ln(6.4) / 27.0
      return if (hz >= minLogHz) 15.0 + ln(hz / minLogHz) / logstep else 3.0 * hz / 200.0
    }
    fun melToHz(mel: Double): Double {
      val minLogHz = 1000.0
      val logstep = ln(6.4) / 27.0
      return if (mel >= 15.0) minLogHz * exp(logstep * (mel - 15.0)) else 200.0 * mel / 3.0
    }
    // There are 201 bins, 40 Hz apart, running from 0 to 8000 Hz.
    val fftFreqs = DoubleArray(N_FFT / 2 + 1) { it * SAMPLE_RATE.toDouble() / N_FFT }
    val min = hzToMel(0.0)
    val max = hzToMel(SAMPLE_RATE / 2.0)
    // Slaney-style: n_mels+2 edges equally spaced on the mel scale, mapped back to Hz.
    val edges = DoubleArray(N_MELS + 2) { min + (max - min) * it / (N_MELS + 1) }
    val filterFreqs = DoubleArray(N_MELS + 2) { melToHz(edges[it]) }
    return Array(N_MELS) { m ->
      val lower = filterFreqs[m]; val center = filterFreqs[m + 1]; val upper = filterFreqs[m + 2]
      // Dividing by the triangle's width in Hz gives every filter the same area.
      val enorm = 2.0 / (upper - lower)
      FloatArray(N_FFT / 2 + 1) { k ->
        val f = fftFreqs[k]
        val up = (f - lower) / (center - lower)
        val down = (upper - f) / (upper - center)
        (maxOf(0.0, minOf(up, down)) * enorm).toFloat()
      }
    }
  }

  @Throws(OrtException::class)
  fun close() = session.close()

  class Result(val probability: Double, val complete: Boolean, val inferenceMs: Double)

  companion object {
    const val SAMPLE_RATE = 16000
    const val SECONDS = 8
    const val N_FFT = 400
    const val HOP = 160
    const val N_MELS = 80
    // This is 800 frames over 128000 samples.
    const val FRAMES = SAMPLE_RATE * SECONDS / HOP
    const val N_SAMPLES = SAMPLE_RATE * SECONDS
    const val THRESHOLD = 0.5
  }
}
