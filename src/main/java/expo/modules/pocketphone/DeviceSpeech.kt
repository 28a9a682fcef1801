package expo.modules.pocketphone

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.concurrent.ConcurrentHashMap

/**
 * The phone's own ears and mouth: recognizes speech from the audio it is fed, and speaks
 * through the device's text-to-speech engine as 16 kHz mono PCM.
 */
@Suppress("DEPRECATION") // the utteranceId onError callback
class DeviceSpeech(
  private val ctx: Context,
  private val onHeard: (String) -> Unit,
  private val onPcm: (ByteArray) -> Unit,
  private val log: (String) -> Unit,
) : CallSpeech {

  override val rendering get() = inFlight.get()

  companion object {
    const val RATE = 16_000
    private const val STOP_FINAL_MS = 1_500L
    private const val ENDPOINT_MS = 900L

    // The pipe-fed audio-source extras used in listen need API 33.
    fun supported(ctx: Context) =
      Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isRecognitionAvailable(ctx)
  }

  // SpeechRecognizer is main-thread machinery; TTS callbacks arrive wherever it likes.
  private val main = Handler(Looper.getMainLooper())
  private var recognizer: SpeechRecognizer? = null
  private var tts: TextToSpeech? = null
  private val synth = java.util.concurrent.Executors.newSingleThreadExecutor()
  private val language: String = java.util.Locale.getDefault().toLanguageTag()

  @Volatile private var ttsReady = false
  private val waiting = ArrayDeque<String>()
  // The count of phrases still being synthesized, not a flag: several can be in flight at once.
  private val inFlight = java.util.concurrent.atomic.AtomicInteger(0)

  // The pipe the recognizer reads for the current turn; recreated on each listen.
  @Volatile private var writeEnd: java.io.OutputStream? = null
  private var readEnd: ParcelFileDescriptor? = null
  // Audio fed in, and how much of it was silence, for diagnostics.
  override var fedBytes = 0L
    private set
  override var fedSilent = 0L
    private set
  @Volatile private var closed = false
  private var noted = 0  // log budget for notes
  // The newest partial hypothesis; used as the result when no final one arrives.
  private var lastPartial = ""

  /**
   * After the partials go quiet, ask the recognizer for its final result, falling back to the
   * last partial if none arrives in time.
   */
  private val closeTurn = Runnable {
    // Each partial re-arms this, so it runs only after 900 ms with no new partial. The final then
    // has 1.5 s to arrive before fallbackFinal uses the partial.
    if (closed) return@Runnable
    note("end of turn after silence; asking for the final result")
    try { recognizer?.stopListening() } catch (_: Throwable) {}
    main.postDelayed(fallbackFinal, STOP_FINAL_MS)
  }

  private var finalDelivered = false

  /** Delivers what was heard and starts listening again after every result or error. */
  private val listener = object : RecognitionListener {
    override fun onResults(results: Bundle?) {
      main.removeCallbacks(closeTurn)
      main.removeCallbacks(fallbackFinal)
      val delivered = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
      val text = delivered.ifEmpty { lastPartial.trim() }
      // A final that arrives after fallbackFinal already delivered the partial is dropped, so the
      // turn isn't heard twice. fallbackFinal has already restarted listening.
      if (finalDelivered) {
        finalDelivered = false
        lastPartial = ""
        return
      }
      lastPartial = ""
      if (text.isNotEmpty()) onHeard(text) else note("empty result")
      relisten(0)
    }

    override fun onError(error: Int) {
      main.removeCallbacks(closeTurn)
      // An error after partials but before any final delivers the last partial rather than losing
      // the turn.
      if (!finalDelivered && lastPartial.isNotBlank()) {
        main.removeCallbacks(fallbackFinal)
        val text = lastPartial.trim()
        lastPartial = ""
        onHeard(text)
        relisten(100)
        return
      }
      finalDelivered = false
      lastPartial = ""
      when (error) {
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> note("error $error (fed ${fedBytes / 32} ms, ${fedSilent / 32} ms of it silence)")
        else -> log("device speech error $error")
      }
      // Back off longer while the recognizer is busy.
      relisten(if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) 500 else 100)
    }

    override fun onReadyForSpeech(params: Bundle?) = note("ready")
    override fun onBeginningOfSpeech() = note("speech began")
    override fun onEndOfSpeech() = note("speech ended")
    override fun onPartialResults(partialResults: Bundle?) {
      val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
      if (text.isEmpty()) return
      if (text != lastPartial) {
        lastPartial = text
        finalDelivered = false
        note("partial: ${text.take(60)}")
      }
      armEndpoint()
    }
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
  }

  override fun start() {
    // Posted because the recognizer is created and driven on the main thread.
    main.post {
      tts = TextToSpeech(ctx) { status ->
        ttsReady = status == TextToSpeech.SUCCESS
        if (!ttsReady) log("device voice unavailable ($status)")
        else {
          tts?.language = java.util.Locale.forLanguageTag(language)
          tts?.setOnUtteranceProgressListener(progress)
          // Phrases queued before the engine was ready are spoken now, in arrival order.
          val pending = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
          pending.forEach { speak(it) }
        }
      }
      listen()
    }
  }

  /**
   * Write captured audio into the live recognizer; silent chunks are written as digital zeros.
   */
  override fun feed(pcm: ByteArray, silent: Boolean) {
    // Between turns there is no pipe, and audio fed then is dropped and not counted.
    val out = writeEnd ?: return
    fedBytes += pcm.size
    if (silent) fedSilent += pcm.size
    try { out.write(if (silent) ByteArray(pcm.size) else pcm) } catch (_: Throwable) {}
  }

  // One recognizer, a fresh pipe for every turn.
  private fun listen() {
    if (closed) return
    val rec = recognizer ?: run {
      val onDevice = Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
      log(if (onDevice) "device speech: on-device recognizer" else "device speech: system recognizer")
      (if (onDevice) SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
      else SpeechRecognizer.createSpeechRecognizer(ctx)).also {
        it.setRecognitionListener(listener)
        recognizer = it
      }
    }
    val pipe = ParcelFileDescriptor.createPipe()
    readEnd = pipe[0]
    writeEnd = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
      putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
      putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
      putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
      putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
      putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE)
      putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 700L)
    }
    rec.startListening(intent)
  }

  private fun endTurn() {
    // Closing the write end ends the stream the recognizer is reading for this turn.
    try { writeEnd?.close() } catch (_: Throwable) {}
    try { readEnd?.close() } catch (_: Throwable) {}
    writeEnd = null
    readEnd = null
  }

  private fun relisten(delayMs: Long) {
    main.removeCallbacks(closeTurn)
    endTurn()
    // The old pipe is closed before the delayed listen opens a fresh one.
    if (!closed) main.postDelayed({ listen() }, delayMs)
  }

  private val fallbackFinal = Runnable {
    if (!closed && !finalDelivered) {
      val text = lastPartial.trim()
      if (text.isNotEmpty()) {
        note("no final result; using the last partial")
        finalDelivered = true
        onHeard(text)
        relisten(0)
      }
    }
  }

  private fun armEndpoint() {
    main.removeCallbacks(closeTurn)
    main.postDelayed(closeTurn, ENDPOINT_MS)
  }

  /**
   * Only the first 12 notes are logged, to keep repeated turns from flooding the log.
   */
  private fun note(line: String) { if (noted++ < 12) log("device speech: $line") }

  override fun speak(text: String) {
    if (closed || text.isBlank()) return
    if (!ttsReady) { synchronized(waiting) { waiting.addLast(text) }; return }
    // This is counted before the task is queued, so rendering is nonzero from the moment speak
    // returns.
    inFlight.incrementAndGet()
    synth.execute {
      var file: java.io.File? = null
      try {
        file = java.io.File.createTempFile("pocket-say", ".wav", ctx.cacheDir)
        val uid = "say-${System.nanoTime()}"
        val latch = java.util.concurrent.CountDownLatch(1)
        // The latch is registered before synthesis starts, so an early onDone still finds it.
        latches[uid] = latch
        // The engine may never report back if it dies mid-synthesis; don't wait forever. One that
        // refuses the phrase outright reports nothing, so there is nothing to wait for.
        if (tts?.synthesizeToFile(text, android.os.Bundle(), file, uid) == TextToSpeech.SUCCESS) {
          latch.await(15, java.util.concurrent.TimeUnit.SECONDS)
        }
        latches.remove(uid)
        // After a timeout the file is read anyway; whatever was written is used, and an unparsable
        // file becomes an empty segment.
        val pcm = wavTo16k(file.readBytes())
        if (!closed) onPcm(pcm ?: ByteArray(0))
      } catch (e: Exception) {
        log("device voice failed: ${e.message}")
        // An empty segment still ends the utterance for the listener.
        if (!closed) onPcm(ByteArray(0))
      } finally {
        file?.delete()
        inFlight.decrementAndGet()
      }
    }
  }

  /**
   * Parses a WAV file and returns its audio as 16 kHz mono PCM16, or null if it isn't usable.
   */
  private fun wavTo16k(wav: ByteArray): ByteArray? {
    if (wav.size < 44 || String(wav, 0, 4) != "RIFF") return null
    val header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    var pos = 12
    var rate = 16_000
    var channels = 1
    var dataOffset = -1
    var dataSize = 0
    // Walk the chunks up to "data"; chunk bodies are padded to an even length.
    while (pos + 8 <= wav.size) {
      val id = String(wav, pos, 4)
      val size = header.getInt(pos + 4)
      // Channel count sits 2 bytes into the fmt body and sample rate 4 bytes in; each body starts
      // 8 bytes after its chunk id.
      if (id == "fmt ") { channels = header.getShort(pos + 10).toInt(); rate = header.getInt(pos + 12) }
      // The data size is clamped to the bytes actually present, so a truncated file still decodes
      // what it has.
      if (id == "data") { dataOffset = pos + 8; dataSize = minOf(size, wav.size - dataOffset); break }
      pos += size + 8 + (size and 1)
    }
    if (dataOffset < 0 || channels < 1) return null
    val frames = dataSize / (channels * 2)
    val mono = ShortArray(frames) { frame ->
      var sum = 0
      // Channels are averaged into one mono sample per frame.
      repeat(channels) { channel -> sum += header.getShort((frame * channels + channel) * 2 + dataOffset) }
      (sum / channels).toShort()
    }
    // The frame count goes through Long because the product overflows an Int on long audio:
    // 200,000 frames × 16,000 is 3.2 billion. A 22,050 Hz file of 22,050 frames yields 16,000
    // output frames.
    val outFrames = (mono.size.toLong() * RATE / rate).toInt()
    val out = ByteArray(outFrames * 2)
    for (i in 0 until outFrames) {
      // This is linear interpolation between neighbouring input frames. Index clamping repeats the
      // last frame at the end, and an empty input gives zero output frames, so the loop never
      // runs.
      val exact = i.toDouble() * rate / RATE
      val left = exact.toInt().coerceAtMost(mono.lastIndex); val right = (left + 1).coerceAtMost(mono.lastIndex)
      val value = (mono[left] + (mono[right] - mono[left]) * (exact - left)).toInt()
      // The output is little-endian PCM16: low byte first, then high byte.
      out[2 * i] = value.toByte(); out[2 * i + 1] = (value shr 8).toByte()
    }
    return out
  }

  // One progress listener shared by all utterances; each utterance releases its own latch.
  private val latches = ConcurrentHashMap<String, java.util.concurrent.CountDownLatch>()
  private val progress = object : android.speech.tts.UtteranceProgressListener() {
    override fun onStart(id: String) {}
    override fun onDone(id: String) { latches[id]?.countDown() }

    @Deprecated("Deprecated in Java")
    override fun onError(id: String) { latches[id]?.countDown() }
  }

  /**
   * This clears only phrases waiting for the engine; ones already handed to synth still play.
   */
  override fun interrupt() { synchronized(waiting) { waiting.clear() } }

  override fun close() {
    // This is set first so pending callbacks, relistens and synthesized audio stop reaching the
    // caller.
    closed = true
    main.post {
      endTurn()
      try { recognizer?.destroy() } catch (_: Throwable) {}
      recognizer = null
      try { tts?.shutdown() } catch (_: Throwable) {}
      tts = null
    }
    // This interrupts any wait on a latch, and that synthesis then ends without delivering audio.
    synth.shutdownNow()
  }
}
