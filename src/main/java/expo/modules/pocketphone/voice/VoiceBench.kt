/*
 * Runs wav files through the voice-activity and end-of-turn models on the device and returns
 * readable text reports. Both probes decode the file with readWav, push it in fixed slices, and
 * log what the event callbacks report. The models are closed after use.
 */
package expo.modules.pocketphone.voice

import ai.onnxruntime.OrtException
import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/** On-device probes for the voice pipeline: each takes a wav file and reports what a layer
    makes of it. */
object VoiceBench {

  /** Both probes feed the file in 20 ms slices (320 samples at 16 kHz). */
  @Throws(OrtException::class, IOException::class)
  fun vad(context: Context, path: String): String {
    val pcm = readWav(path)
    val vad = SileroVad(context)
    val log = mutableListOf<String>()
    var inferences = 0
    var inferenceSum = 0.0
    var inferenceMax = 0.0
    // Start and end events become log lines in the order they arrive. Inference events only add to
    // the count, the sum and the maximum used for timing.
    val stream = vad.stream { event ->
      when (event.type) {
        SileroVad.Type.START_OF_SPEECH -> log.add(
          "start %.2f s (buffer %.2f s)".format(event.timestampMs / 1000, event.frames.durationMs / 1000)
        )
        SileroVad.Type.END_OF_SPEECH -> log.add(
          "end   %.2f s (utterance %.2f s, silence %d ms)".format(
            event.timestampMs / 1000, event.frames.durationMs / 1000, event.silenceDurationMs.toInt()
          )
        )
        SileroVad.Type.INFERENCE_DONE -> {
          inferences++
          inferenceSum += event.inferenceMs
          if (event.inferenceMs > inferenceMax) inferenceMax = event.inferenceMs
        }
      }
    }
    // 320 samples is 20 ms at 16 kHz. The last slice may be shorter: 1000 samples go in as 320,
    // 320, 320 and 40.
    val chunk = 320
    val t0 = System.nanoTime()
    var offset = 0
    while (offset < pcm.size) {
      val end = minOf(offset + chunk, pcm.size)
      stream.push(pcm.copyOfRange(offset, end))
      offset = end
    }
    // Only the push loop is timed. close() runs after the clock stops.
    val ms = (System.nanoTime() - t0) / 1e6
    stream.close()
    vad.close()
    // The length in seconds assumes readWav returned 16 kHz audio.
    val audioS = pcm.size / 16000.0
    return buildString {
      appendLine("vad: $audioS s of audio in ${ms.toInt()} ms; $inferences windows, %.2f ms avg, %.1f ms max".format(
        inferenceSum / inferences.coerceAtLeast(1), inferenceMax
      ))
      append(log.joinToString("\n"))
    }
  }

  /** Replays the file through the VAD and, on each end-of-speech, runs [TurnDetector] over the
      audio consumed so far. */
  @Throws(OrtException::class, IOException::class)
  fun eot(context: Context, path: String): String {
    val pcm = readWav(path)
    val detector = TurnDetector(context)
    val vad = SileroVad(context)
    val log = mutableListOf<String>()
    var offset = 0
    val stream = vad.stream { event ->
      if (event.type == SileroVad.Type.END_OF_SPEECH) {
        // Scores the first offset samples, of which predict keeps only the last 8 s.
        val result = detector.predict(pcm, offset)
        log += "end of speech at %.2f s → turn %s p=%.2f in %d ms".format(
          event.timestampMs / 1000,
          if (result.complete) "COMPLETE" else "continues",
          result.probability,
          result.inferenceMs.toInt(),
        )
      }
    }
    val chunk = 320
    var pos = 0
    while (pos < pcm.size) {
      val end = minOf(pos + chunk, pcm.size)
      stream.push(pcm.copyOfRange(pos, end))
      // offset moves only after push returns. A callback fired during a push therefore sees the
      // audio before the slice being pushed.
      offset = end
      pos = end
    }
    // The whole clip, for comparison.
    val whole = detector.predict(pcm)
    log += "whole clip → ${if (whole.complete) "COMPLETE" else "continues"} p=%.2f in %d ms".format(
      whole.probability, whole.inferenceMs.toInt()
    )
    stream.close()
    vad.close()
    detector.close()
    return "eot:\n" + log.joinToString("\n")
  }

  fun readWav(path: String): ShortArray {
    val bytes = File(path).readBytes()
    val lin = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Starts past the 12-byte RIFF header and walks chunk by chunk, each with a 4-byte id and a
    // 4-byte length.
    var offset = 12
    var pos = -1
    var dataLen = 0
    var sampleRate = 16000
    var channels = 1
    var bits = 16
    while (offset + 8 <= bytes.size) {
      val id = String(bytes, offset, 4, Charsets.US_ASCII)
      val size = lin.getInt(offset + 4)
      when (id) {
        "fmt " -> {
          // Channels, rate and bit depth sit 2, 4 and 14 bytes into the fmt body, after the 8-byte
          // chunk header.
          channels = lin.getShort(offset + 10).toInt()
          sampleRate = lin.getInt(offset + 12)
          bits = lin.getShort(offset + 22).toInt()
        }
        "data" -> { pos = offset + 8; dataLen = minOf(size, bytes.size - pos); break }
      }
      // Odd-sized chunks carry one pad byte. A 17-byte chunk moves offset by 26.
      offset += 8 + size + (size and 1)
    }
    // Throws IllegalArgumentException if there is no data chunk or the audio is not 16-bit.
    require(pos >= 0 && bits == 16) { "need 16-bit PCM WAV" }
    // Counts frames. 6400 data bytes in stereo give 1600 frames.
    val n = dataLen / 2 / channels
    val raw = ShortArray(n) { i ->
      var sum = 0
      // Downmixes by averaging the channels, and integer division truncates toward zero.
      for (c in 0 until channels) sum += lin.getShort(pos + (i * channels + c) * 2)
      (sum / channels).toShort()
    }
    return Resample.to16k(raw, sampleRate)
  }
}
