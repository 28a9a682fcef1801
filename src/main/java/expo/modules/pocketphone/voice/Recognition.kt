package expo.modules.pocketphone.voice

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Listens for STT + VAD events and drives end-of-turn detection. A pending transcript commits after
 * an STT final (once the user is no longer speaking) or a VAD end-of-speech, after the endpointing
 * delay. The turn detector isn't a gate here — it only LENGTHENS the wait when it thinks the
 * utterance is unfinished (probability < unlikelyThreshold → wait the max delay).
 *
 * @param log diagnostic sink.
 */
internal class Recognition(
    private val loop: ScheduledExecutorService,
    private val workers: ExecutorService,
    private val vad: SileroVad,
    private val stt: Stt?,
    private val turnDetector: TurnDetector?,
    private val hooks: Hooks,
    private val options: Options = Options(),
    private val log: (String) -> Unit,
) {
    data class Options(
        val minEndpointingMs: Long = 150,
        val maxEndpointingMs: Long = 1500,
        val unlikelyThreshold: Double = 0.3,
        val predictionTimeoutMs: Long = 1500,
        val predictAfterSilenceMs: Double = 200.0,
    )

    class EndOfTurn(
        val transcript: String,
        val confidence: Double,
        val startedSpeakingAt: Long?,
        val stoppedSpeakingAt: Long?,
        /** Gap between the user stopping and the last STT final. */
        val transcriptionDelayMs: Long,
        /** Gap between the user stopping and the commit of the turn. */
        val endOfUtteranceDelayMs: Long,
    )

    interface Hooks {
        fun onInterimTranscript(text: String, language: String?)
        fun onFinalTranscript(text: String, language: String?, speaking: Boolean)

        /** VAD detected the start of user speech. */
        fun onStartOfSpeech(ev: SileroVad.Event)

        /** VAD detected the end of user speech. */
        fun onEndOfSpeech(ev: SileroVad.Event)

        /** Result of each VAD inference. */
        fun onVadInferenceDone(ev: SileroVad.Event)

        /** Likely transcript of the turn, delivered before the end of turn so work can start early. */
        fun onPreemptiveGeneration(
            transcript: String,
            confidence: Double,
            startedSpeakingAt: Long?,
        )

        /** Committed turn. True = the turn is consumed; false = the transcript stays pending and
         *  joins the next turn. */
        fun onEndOfTurn(info: EndOfTurn): Boolean
        fun onSttError(message: String)
    }

    /**
     * Read by push and by the loop callbacks.
     */
    @Volatile
    var closed = false
        private set

    private val vadStream: SileroVad.Stream
    private var sttStream: SttStream? = null

    // Audio history for turn-prediction context (mono int16 @16 kHz): last 10 s.
    private val ring = ShortArray(10 * 16_000)
    private var ringPos = 0
    private var ringFilled = 0

    // Turn state.
    private var audioTranscript = ""
    private var interim = ""
    // Confidences of the final transcripts in the pending turn.
    private var confidences = mutableListOf<Double>()
    private var speechStartTime: Long? = null
    private var vadSpeechStarted = false
    private var speaking = false
    private var lastSpeakingTime: Long? = null // last VAD inference that saw speech
    private var lastFinalTranscriptTime = 0L // time of the last final (or preflight) transcript
    private var prediction: Future<TurnDetector.Result>? = null
    private var eouPending = false
    private var eouGeneration = 0
    private var eouTask: ScheduledFuture<*>? = null

    /** Whether a turn is still waiting to be committed. */
    val turnPending: Boolean
        get() = audioTranscript.isNotBlank() || eouPending

    /** Full pending transcript = committed + in-flight interim. */
    val currentTranscript: String
        get() =
            if (interim.isNotBlank()) {
                (audioTranscript + " " + interim).trim()
            } else {
                audioTranscript
            }

    /** Last detected language, taken only from transcripts of at least 5 characters. */
    var lastLanguage: String? = null
        private set

    init {
        vadStream =
            vad.stream { ev ->
                onVad(ev)
            }
    }

    fun start() {
        sttStream =
            stt?.stream { ev ->
                // Serialize STT callbacks onto the loop.
                loop.execute {
                    // A callback queued before close may run after it, so it is re-checked on the
                    // loop.
                    if (!closed) onStt(ev)
                }
            }
    }

    /** Feed 16 kHz mono int16 PCM. */
    fun push(
        pcm: ShortArray,
        len: Int,
    ) {
        if (closed) return
        for (i in 0 until len) {
            ring[ringPos] = pcm[i]
            ringPos = (ringPos + 1) % ring.size
        }
        // Saturates at the ring size once the 10 s buffer has wrapped. lastAudio never reads more
        // than was written.
        ringFilled = minOf(ring.size, ringFilled + len)
        sttStream?.push(pcm, len)
        vadStream.push(pcm, len)
    }

    private fun lastAudio(samples: Int): ShortArray {
        val n = minOf(samples, ringFilled)
        val out = ShortArray(n)
        // This is the start of the newest n samples, wrapped. With ring size 160000, ringPos 100
        // and n 300, it starts at 159800.
        var src = (ringPos - n + ring.size) % ring.size
        for (i in 0 until n) {
            out[i] = ring[src]
            src = (src + 1) % ring.size
        }
        return out
    }

    private fun now() = System.currentTimeMillis()

    // ── VAD ──

    private fun onVad(ev: SileroVad.Event) {
        if (closed) return
        when (ev.type) {
            SileroVad.Type.START_OF_SPEECH -> {
                // The event arrives after the speech has already lasted speechDurationMs plus the
                // inference time, so the start is placed back at the onset.
                val started = now() - ev.speechDurationMs.toLong() - ev.inferenceMs.toLong() // back-date to onset
                if (!vadSpeechStarted) {
                    speechStartTime = started
                    vadSpeechStarted = true
                }
                hooks.onStartOfSpeech(ev)
                speaking = true
                // Audio from before this speech is stale context, so a fresh prediction is made on
                // the next silence.
                prediction = null
                cancelEou() // user is talking again — a scheduled commit would be wrong
            }

            SileroVad.Type.INFERENCE_DONE -> {
                hooks.onVadInferenceDone(ev)
                if (ev.rawAccumulatedSpeechMs > 0) {
                    lastSpeakingTime = now() // the user is talking NOW
                    if (speechStartTime == null) {
                        // No start time yet → back-date from the accumulated speech.
                        speechStartTime = now() - ev.rawAccumulatedSpeechMs.toLong()
                    }
                    // New speech while speaking makes an earlier prediction stale.
                    if (speaking && prediction != null) prediction = null
                }
                // Starts the turn prediction once silence passes predictAfterSilenceMs, so it may
                // be ready by END_OF_SPEECH. It fires only once per stretch, while no prediction
                // exists.
                if (ev.rawAccumulatedSilenceMs >= options.predictAfterSilenceMs && speaking &&
                    turnDetector != null && prediction == null
                ) {
                    prediction = predictAsync() // early: prepare for end-of-speech
                }
            }

            SileroVad.Type.END_OF_SPEECH -> {
                hooks.onEndOfSpeech(ev)
                vadSpeechStarted = false
                speaking = false
                // The user actually stopped silenceDurationMs ago, not at this event.
                lastSpeakingTime = now() - ev.silenceDurationMs.toLong() - ev.inferenceMs.toLong()
                runEou("vad")
            }
        }
    }

    // ── STT ──

    private fun onStt(ev: SttEvent) {
        when (ev) {
            is SttEvent.StartOfSpeech, is SttEvent.EndOfSpeech -> Unit
            is SttEvent.Interim -> {
                hooks.onInterimTranscript(ev.text, ev.language)
                interim = ev.text
            }

            is SttEvent.Preflight -> {
                // Blank preflights are ignored entirely.
                if (ev.text.isBlank()) return
                updateLanguage(ev.language, ev.text)
                lastFinalTranscriptTime = now()
                preflight = (audioTranscript + " " + ev.text).trimStart()
                interim = ev.text
                // The preflight confidence joins the average for this call only and is not stored
                // in confidences.
                hooks.onPreemptiveGeneration(preflight, (confidences + ev.confidence).average(), speechStartTime)
            }

            is SttEvent.Final -> {
                // A blank final ends the in-flight interim without adding to the turn.
                if (ev.text.isBlank()) {
                    interim = ""
                    return
                }
                updateLanguage(ev.language, ev.text)
                hooks.onFinalTranscript(ev.text, ev.language, speaking)
                lastFinalTranscriptTime = now()
                audioTranscript = (audioTranscript + " " + ev.text).trimStart()
                confidences.add(ev.confidence)
                // A final that matches the already-fired preflight needs no new preemptive generation.
                val matchesPreflight = audioTranscript == preflight
                interim = ""
                preflight = ""
                if (!matchesPreflight) {
                    hooks.onPreemptiveGeneration(
                        audioTranscript,
                        confidences.average(),
                        speechStartTime,
                    )
                }
                if (!speaking) runEou("stt") // else: still speaking — the VAD end-of-speech edge commits
            }

            is SttEvent.Error -> hooks.onSttError(ev.message)
        }
    }

    private var preflight = ""

    private fun updateLanguage(
        language: String?,
        text: String,
    ) {
        if (language != null && text.length >= 5) lastLanguage = language
    }

    // ── end-of-turn decision ──

    private fun predictAsync(): Future<TurnDetector.Result> {
        val d = turnDetector!!
        // Takes fewer samples if less than 8 s has been buffered.
        val ctx = lastAudio(TurnDetector.N_SAMPLES) // last 8 s as context for turn-prediction
        return workers.submit<TurnDetector.Result> { d.predict(ctx) }
    }

    private fun cancelEou() {
        eouTask?.cancel(false)
        eouTask = null
        // Bumping the generation invalidates any prediction wait or commit already queued for the
        // old cycle.
        eouGeneration++
        eouPending = false
    }

    private fun runEou(trigger: String) {
        // With nothing transcribed there is nothing to commit. A scheduled commit is left
        // untouched.
        if (audioTranscript.isBlank()) return
        cancelEou()
        eouPending = true
        val gen = eouGeneration
        // These are snapshotted now because speech or finals arriving before the commit fires
        // would otherwise change the reported timings.
        val stoppedSpeakingAt = lastSpeakingTime
        val lastFinal = lastFinalTranscriptTime
        val speechAt = speechStartTime
        // Reuses the prediction started early on silence, if any. Otherwise it starts one now and
        // keeps it so later triggers share it.
        val pred = if (turnDetector != null) (prediction ?: predictAsync().also { prediction = it }) else null
        if (pred == null) {
            scheduleCommit(gen, options.minEndpointingMs, stoppedSpeakingAt, lastFinal, speechAt)
            return
        }
        workers.execute {
            val res =
                try {
                    pred.get(options.predictionTimeoutMs, TimeUnit.MILLISECONDS)
                } catch (e: Throwable) {
                    null
                }
            loop.execute {
                // A newer runEou or a cancel bumps eouGeneration, so this prediction result is
                // stale and dropped. eouPending is cleared only when no newer cycle owns it, which
                // is the case when this result is dropped because of close.
                if (gen != eouGeneration || closed) {
                    if (gen == eouGeneration) eouPending = false
                    return@execute
                }
                // A timed-out or failed prediction gives null and falls back to the minimum delay.
                // Only a confident "unfinished" verdict lengthens the wait.
                val incompleteTurn = res != null && res.probability < options.unlikelyThreshold
                val delay = if (incompleteTurn) options.maxEndpointingMs else options.minEndpointingMs
                val probability = res?.let { "%.2f".format(it.probability) } ?: "none"
                log("end of turn? p=$probability (${res?.inferenceMs?.toInt() ?: 0} ms) → wait $delay ms [$trigger]")
                scheduleCommit(gen, delay, stoppedSpeakingAt, lastFinal, speechAt)
            }
        }
    }

    private fun scheduleCommit(
        gen: Int,
        delayMs: Long,
        stoppedSpeakingAt: Long?,
        lastFinal: Long,
        speechAt: Long?,
    ) {
        val due =
            if (stoppedSpeakingAt != null) {
                // Endpointing counts from when the user stopped, not from now. With a stop 400 ms
                // ago and a 1500 ms delay, the commit is due in 1100 ms; a negative value means
                // fire at once.
                delayMs + (stoppedSpeakingAt - now())
            } else {
                delayMs
            } // endpointing counts from when the user stopped
        eouTask =
            loop.schedule(
                {
                    commit(gen, stoppedSpeakingAt, lastFinal, speechAt)
                },
                maxOf(0, due),
                TimeUnit.MILLISECONDS,
            )
    }

    private fun commit(
        gen: Int,
        stoppedSpeakingAt: Long?,
        lastFinal: Long,
        speechAt: Long?,
    ) {
        if (gen != eouGeneration || closed) return
        eouPending = false
        // The transcript is re-checked because it may have been consumed since scheduling.
        if (audioTranscript.isBlank()) return
        val delay =
            if (stoppedSpeakingAt != null && lastFinal > 0) {
                // Clamped at 0 when the last final came before the user stopped.
                maxOf(0, lastFinal - stoppedSpeakingAt)
            } else {
                0L
            }
        val since =
            if (stoppedSpeakingAt != null) {
                now() - stoppedSpeakingAt
            } else {
                0L
            }
        val turn =
            EndOfTurn(
                audioTranscript,
                if (confidences.isEmpty()) 0.0 else confidences.average(),
                speechAt,
                stoppedSpeakingAt,
                delay,
                since,
            )
        val consumed = hooks.onEndOfTurn(turn)
        // The transcript, confidences and timing state stay as they are, so the next commit
        // reports the merged turn. eouPending is already false.
        if (!consumed) return // not consumed — keep accumulating
        audioTranscript = ""
        confidences.clear()
        // 0 marks "no final yet" and makes the next transcription delay report 0.
        lastFinalTranscriptTime = 0
        // Reset the VAD state only if no newer speech advanced lastSpeakingTime in the meantime.
        if (lastSpeakingTime == stoppedSpeakingAt) {
            speechStartTime = null
            vadSpeechStarted = false
            lastSpeakingTime = null
        }
        prediction = null
    }

    fun close() {
        // Set first so callbacks still queued return early.
        closed = true
        cancelEou()
        runCatching { sttStream?.close() }
        runCatching { vadStream.close() }
    }
}
