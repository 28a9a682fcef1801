/*
 * Runs the agent's side of a voice call. Each reply is a SpeechHandle that gathers model text, TTS
 * audio and deferred transcript writes, and a FIFO queue lets one handle at a time play through
 * the audio sink. generateReply and say start blocking work on `workers`, which hands results back
 * to `loop` as posted closures; pump, checkDone and finish then move the queue forward.
 * Recognition callbacks drive interruption: caller speech pauses the sink, and either a timer
 * resumes it or a confirmed end of turn interrupts the reply and trims the transcript to what was
 * heard. A reply generated early from an interim transcript is adopted at end of turn only if the
 * text and chatVersion still match.
 */
package expo.modules.pocketphone.voice

import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

// The agent side of a voice session: the turn queue, speech scheduling, the
// model turn, interruption handling, and false-interruption auto-resume.
//
// Synchronization: `loop` (scheduled executor) owns the mutable state below.
// Blocking work — llm.chat, tts.stream, tool runs — happens on `workers`
// and only touches `loop`-owned state through posted closures.
internal class Activity(
    private val loop: ScheduledExecutorService,
    private val workers: ExecutorService,
    private val llm: () -> Llm,
    private val tts: Tts,
    private val sink: AudioSink,
    private val tools: JSONArray,
    private val toolRunner: ToolRunner,
    private val hooks: Hooks,
    private val options: Options = Options(),
    private val log: (String) -> Unit,
) : Recognition.Hooks {
    // Durations in ms.
    internal data class Options(
        val interruptionMinDurationMs: Double = 500.0,
        val falseInterruptionTimeoutMs: Long = 2000L,
        val resumeFalseInterruption: Boolean = true,
        val preemptiveGeneration: Boolean = true,
        val preemptiveMaxSpeechMs: Long = 10_000L,
        val preemptiveMaxRetries: Int = 3,
        val maxToolSteps: Int = 3,
        val toolTimeoutMs: Long = 30_000L,
    )

    /**
     * Callbacks out to the session. They are called on the loop thread, except for those fired
     * directly inside Recognition callbacks and pipeline error paths.
     */
    internal interface Hooks {
        fun onUserState(speaking: Boolean)
        fun onUserTranscript(text: String, isFinal: Boolean, language: String?)
        fun onAgentSaid(text: String, interrupted: Boolean)
        fun onAgentState(state: String)
        fun onToolStarted(name: String, args: JSONObject)
        fun onToolResult(name: String, args: JSONObject, result: String)
        /** Confirmed turn. false = the hook cancelled it: drop the utterance. */
        fun onUserTurn(text: String): Boolean
        /**
         * Receives LLM stream errors, TTS errors, STT errors and pipeline exceptions, each passed
         * on as a message string.
         */
        fun onError(message: String)
        /**
         * Posted when a model step finished with nothing spoken and no tool calls.
         */
        fun onEmptyTurn()
        /**
         * Posted when a step's spoken-text filter reported endCall.
         */
        fun onLeakedEndCall()
        /**
         * While this returns true, resumeFromFalseInterruption checks again every 200 ms instead
         * of resuming the paused reply.
         */
        fun isTurnPending(): Boolean
    }

    /** Handle for one queued bit of speech. All methods marshal to the loop. */
    inner class SpeechHandle internal constructor(
        val id: Int,
        @Volatile var allowInterruptions: Boolean,
        val source: String,
    ) {
        /**
         * Set by interrupt or discard. Worker threads poll it to stop generating, which is why it
         * is volatile.
         */
        @Volatile var interrupted = false
            internal set
        @Volatile var done = false
            internal set
        /**
         * Set on the loop once say or runPipeline has produced everything. checkDone will not
         * finish a handle until this is set and ttsOpen is 0.
         */
        @Volatile internal var generationDone = false
        /**
         * Set once by scheduleSpeech so a handle is never queued twice. It also decides whether a
         * tool call runs at once or waits in pendingTools.
         */
        @Volatile internal var scheduled = false

        /**
         * A fresh stream is opened for each model step: runStep ends it and sets it to null after
         * every call, so the next speak opens another and bumps ttsOpen.
         */
        @Volatile internal var ttsStream: TtsStream? = null
        internal var ttsOpen = 0                  // open TTS segments (`loop`-owned)
        @Volatile internal var llmCall: Cancellable? = null

        /**
         * Audio that arrived while another handle was current. pump plays it in order when this
         * handle becomes current.
         */
        internal val pendingAudio = ArrayList<ShortArray>()
        internal val spoken = StringBuilder()     // text sent to TTS so far
        /**
         * One pair per forwarded chunk: cumulative ms written, and characters sent to TTS at that
         * moment. heardText interpolates between these pairs.
         */
        internal val audioMarks = ArrayList<Pair<Long, Int>>()
        internal var writtenMs = 0L               // audio written to the sink
        internal var renderedChars = 0            // estimated spoken chars

        /**
         * Transcript writes tagged by role. applyCommits runs them only while this handle is
         * current, so a reply that never plays commits nothing. onEndOfTurn removes the "user"
         * entries because it commits the user message itself.
         */
        internal val pendingCommits = ArrayList<Pair<String, () -> Unit>>()
        /**
         * Tool launches parked until the handle is scheduled. scheduleSpeech runs them; discard
         * drops them.
         */
        internal val pendingTools = ArrayList<() -> Unit>()

        /**
         * Run once by finish, with errors swallowed. discard never runs them.
         */
        internal val doneCallbacks = ArrayList<() -> Unit>()
        // Used to log a preemptive reply's head start.
        val createdAt = System.currentTimeMillis()

        // The assistant message committed for this reply; trimmed to what was
        // heard on interruption.
        internal var committedMessage: JSONObject? = null
        internal var heardText: String? = null

        /** Fires on completion or interruption; immediately if already done. */
        fun onDone(cb: () -> Unit) { loop.execute { if (done) cb() else doneCallbacks.add(cb) } }
        /**
         * The default source "programmatic" passes even when allowInterruptions is false. Other
         * sources are ignored on such a handle.
         */
        fun interrupt(source: String = "programmatic") { loop.execute { interrupt(this, source) } }
    }

    /**
     * `future` is completed by the tool runner, or with a canned message if the reply was
     * interrupted before the tool started.
     */
    private class ToolCall(val id: String, val name: String, val args: JSONObject, val future: CompletableFuture<String>)
    /**
     * `leaked` carries the spoken-text filter's endCall flag for this step.
     */
    private class Step(val text: String, val toolCalls: List<ToolCall>, val leaked: Boolean)

    // A reply generated speculatively while the user is still talking (eager
    // end of turn). `chatVersion` is the transcript state it was built on.
    private class Preemptive(val handle: SpeechHandle, val transcript: String, val chatVersion: Int)

    // Speech frozen by a possible false interruption.
    private class PausedSpeech(val handle: SpeechHandle, val agentState: String, var timeoutMs: Long)

    // The transcript; the system message is prepended from `instructions` on
    // each snapshot.
    private val chat = JSONArray()
    /**
     * snapshot prepends this as the first system message. setInstructions bumps chatVersion, so a
     * preemptive reply built with older instructions is not adopted.
     */
    private var instructions = ""

    // Bumped whenever the transcript changes; checked before using a preemptive
    // reply. loop-owned.
    private var chatVersion = 0

    /**
     * Ids start at 1 and increase by one per handle created by generateReply or say.
     */
    private var nextId = 1
    /**
     * The handle that owns the sink. pump takes the next queued handle only when this is null or
     * done.
     */
    private var current: SpeechHandle? = null
    private val queue = ArrayDeque<SpeechHandle>()
    /**
     * Volatile because runPipeline, runStep and whenIdlePoll read it off the loop to stop early.
     */
    @Volatile private var closed = false

    /**
     * Recomputed by setBusy: true while the current handle is unfinished or anything is queued.
     */
    @Volatile var busy = false
        private set

    /**
     * Takes the values "listening", "thinking" and "speaking". setAgentState reports only actual
     * changes.
     */
    private var agentState = "listening"
    private var preemptive: Preemptive? = null
    /**
     * Preemptive replies started since the last accepted turn, capped by preemptiveMaxRetries and
     * reset to 0 in onEndOfTurn.
     */
    private var preemptiveCount = 0
    /**
     * At most one paused reply. A timeout of 0 marks a pause taken on start of speech before the
     * interruption threshold was reached.
     */
    private var pausedSpeech: PausedSpeech? = null
    /**
     * Pending auto-resume. Cancelled when new speech starts and re-armed when speech ends or a
     * final transcript arrives.
     */
    private var falseInterruptionTimer: ScheduledFuture<*>? = null

    // Tool runs in flight.
    private val runningTools = AtomicInteger(0)

    /**
     * Counts from tool start until the runner returns, including runs whose reply was interrupted
     * meanwhile.
     */
    val toolsRunning: Int get() = runningTools.get()

    /**
     * The chatVersion bump invalidates any preemptive reply built before the change.
     */
    fun setInstructions(text: String) = loop.execute { instructions = text; chatVersion++ }

    // -------- transcript --------

    private fun snapshot(): JSONArray {
        // Each message is deep-copied through toString, so this turn's list shares no objects with
        // `chat`.
        val out = JSONArray().put(JSONObject().put("role", "system").put("content", instructions))
        for (i in 0 until chat.length()) out.put(JSONObject(chat.getJSONObject(i).toString()))
        return out
    }

    /** Append a turn. Loop-only. */
    private fun commit(message: JSONObject) {
        // The same object is kept by reference, so later in-place edits (tool results, interrupted
        // trimming) change the stored transcript.
        chat.put(message)
        // Any transcript change makes a pending preemptive reply unusable in onEndOfTurn.
        chatVersion++
    }

    // -------- public API --------

    /**
     * Run a model turn and speak it. `userMessage` joins the model's messages
     * immediately; with `schedule` it is also committed now, otherwise the
     * commit waits on the handle until the reply plays.
     */
    fun generateReply(
        userMessage: String? = null,
        instructions: String? = null,
        allowInterruptions: Boolean = true,
        schedule: Boolean = true,
        source: String = "reply",
    ): SpeechHandle {
        // The handle is returned before any text exists; the model runs asynchronously below.
        val h = SpeechHandle(nextId++, allowInterruptions, source)

        // A frozen copy of the transcript for this turn.
        val messages = snapshot()
        // The user message always reaches the model for this turn, whether or not it is committed
        // yet.
        if (userMessage != null) messages.put(JSONObject().put("role", "user").put("content", userMessage))
        // Extra instructions go only into this turn's copy, as a trailing system message, and are
        // never committed.
        if (instructions != null) {
            messages.put(JSONObject().put("role", "system").put("content", instructions))
        }

        // Scheduled replies commit the user message at once and join the queue. Unscheduled ones
        // (preemptive or end-of-turn) wait for scheduleSpeech.
        if (schedule) {
            if (userMessage != null) {
                val json = JSONObject().put("role", "user").put("content", userMessage)
                commit(json)
            }
            scheduleSpeech(h)
        } else if (userMessage != null) {
            // Deferred until the handle becomes current, so a discarded preemptive reply leaves no
            // user message behind.
            h.pendingCommits.add("user" to {
                val json = JSONObject().put("role", "user").put("content", userMessage)
                commit(json)
            })
        }

        setBusy()
        // Generation can start before the handle plays. Audio that arrives before then is buffered
        // in pendingAudio.
        workers.execute { runPipeline(h, messages) }
        return h
    }

    /**
     * Speaks fixed text without the model and commits it as an assistant message once all of it
     * has been sent to TTS.
     */
    fun say(text: String, allowInterruptions: Boolean = true): SpeechHandle {
        val h = SpeechHandle(nextId++, allowInterruptions, "say")
        scheduleSpeech(h)
        setBusy()
        workers.execute {
            speak(h, text)
            // Ending the stream lets TTS send Done, which lowers ttsOpen so checkDone can finish
            // the handle.
            h.ttsStream?.end()
            loop.execute {
                h.pendingCommits.add("assistant" to {
                    val message = JSONObject().put("role", "assistant").put("content", text)
                    commit(message)
                    hooks.onAgentSaid(text, false)
                })
                // If the handle is not current yet, the commit stays queued and pump applies it
                // later.
                applyCommits(h)
                h.generationDone = true
                checkDone(h)
            }
        }
        return h
    }

    /**
     * Also discards a preemptive reply that was never scheduled.
     */
    fun interruptAll(source: String = "programmatic") = loop.execute {
        cancelPreemptive(source)
        // Queued replies first: finishing the current one pumps the next into playback.
        for (h in queue) interrupt(h, source)
        current?.let { interrupt(it, source) }
    }

    /** Poll until the agent is idle, the timeout passes or the activity closes, then run `cb`. */
    fun whenIdle(timeoutMs: Long, cb: () -> Unit) {
        // The start time is taken on the caller's thread, so time spent waiting to reach the loop
        // counts toward the timeout.
        val start = System.currentTimeMillis()
        loop.execute { whenIdlePoll(start, timeoutMs, cb) }
    }

    private fun whenIdlePoll(start: Long, timeoutMs: Long, cb: () -> Unit) {
        // Idle also requires the sink to have drained; a finished handle with audio still queued
        // is not idle.
        val idle = (current == null || current!!.done) && queue.isEmpty() && sink.queuedMs <= 0L
        // `cb` runs on the loop thread in every case, including timeout and close.
        if (idle || System.currentTimeMillis() - start >= timeoutMs || closed) { cb(); return }
        // Re-polls every 200 ms without blocking the loop.
        loop.schedule({ whenIdlePoll(start, timeoutMs, cb) }, 200, TimeUnit.MILLISECONDS)
    }

    // -------- speech queue --------

    private fun scheduleSpeech(h: SpeechHandle) {
        if (h.scheduled) return
        h.scheduled = true
        // Tools held back until the reply was scheduled run now.
        for (run in h.pendingTools) run()
        h.pendingTools.clear()
        // FIFO: replies play in the order they were scheduled.
        queue.add(h)
        pump()
    }

    /**
     * Starts the next queued handle. It is called again from finish, so the queue drains one
     * handle at a time.
     */
    private fun pump() {
        // A current handle that is not done blocks the queue.
        if (current != null && !current!!.done) return
        val next = queue.poll() ?: return
        current = next
        setBusy()
        // A handle interrupted while queued drops its commits and finishes at once. finish then
        // calls pump again for the one after it.
        if (next.interrupted) { next.pendingCommits.clear(); checkDone(next); return }

        // Commit what this reply held back, then play its buffered audio.
        applyCommits(next)
        // Stays "thinking" until the first audio chunk, when forward switches to "speaking".
        setAgentState("thinking")
        // Buffered audio goes out in the order it arrived.
        for (pcm in next.pendingAudio) forward(next, pcm, pcm.size)
        next.pendingAudio.clear()
        checkDone(next)
    }

    /**
     * Only the current handle may write to the transcript, which keeps messages in playback order.
     */
    private fun applyCommits(h: SpeechHandle) {
        if (h !== current) return
        for ((_, fn) in h.pendingCommits) fn()
        h.pendingCommits.clear()
    }

    /**
     * Writes PCM to the sink and records how far playback has progressed for heardText.
     */
    private fun forward(h: SpeechHandle, pcm: ShortArray, len: Int) {
        sink.write(pcm, len)
        // Converts a sample count at 16000 per second to ms: 3200 samples add 200 ms.
        h.writtenMs += len.toLong() * 1000 / 16000
        // Pairs the cumulative ms with the characters sent to TTS when this chunk arrived.
        h.audioMarks.add(h.writtenMs to h.renderedChars)
        if (agentState != "speaking") setAgentState("speaking")
    }

    /**
     * Finishes a handle only when it is current and either interrupted, or fully generated with
     * all TTS segments closed and the sink drained.
     */
    private fun checkDone(h: SpeechHandle) {
        if (h.done || h !== current) return
        // An interrupted handle finishes immediately, whatever TTS or sink work is still pending.
        if (h.interrupted) { finish(h); return }
        if (!h.generationDone || h.ttsOpen > 0) return
        // Wait for queued audio to drain; paused speech is left until it resumes.
        val queued = sink.queuedMs
        // While not paused, it checks again 20 ms after the queued audio should have played.
        if (queued > 0 && pausedSpeech?.handle !== h) {
            loop.schedule({ checkDone(h) }, queued + 20, TimeUnit.MILLISECONDS)
            return
        }
        // A paused handle with audio queued is not rescheduled here. resumeFromFalseInterruption
        // calls checkDone again after resuming.
        if (queued <= 0) finish(h)
    }

    /**
     * Idempotent: the done flag stops a second run of the callbacks and the pump.
     */
    private fun finish(h: SpeechHandle) {
        if (h.done) return
        h.done = true

        // Finishing a paused handle releases the pause and its timer so the sink plays again for
        // the next reply.
        pausedSpeech?.let { paused ->
            if (paused.handle === h) {
                cancelFalseInterruptionTimer()
                pausedSpeech = null
                sink.resume()
            }
        }

        if (h === current) current = null
        for (cb in h.doneCallbacks) runCatching { cb() }
        h.doneCallbacks.clear()
        setBusy()
        // Returns to "listening" only when nothing else is queued. pump then starts the next
        // handle, if there is one.
        if (current == null && queue.isEmpty()) setAgentState("listening")
        pump()
    }

    private fun setBusy() {
        // `current?.done == false` is false when current is null, so an empty queue with no
        // current handle reads as not busy.
        busy = current?.done == false || queue.isNotEmpty()
    }

    /**
     * Deduplicates so hooks see each state change once.
     */
    private fun setAgentState(s: String) {
        if (agentState == s) return
        agentState = s
        hooks.onAgentState(s)
    }

    // -------- the model turn --------

    // Placeholder content for a tool message until the real result arrives.
    private val RUNNING_TOOL_PLACEHOLDER = "The tool call is still in progress."

    /**
     * Runs model steps on a worker until a step has no tool calls, the reply is interrupted, the
     * activity closes, or a step fails. `start` grows with each step's assistant and tool
     * messages.
     */
    private fun runPipeline(h: SpeechHandle, start: JSONArray) {
        try {
            var steps = 0
            while (!h.interrupted && !closed) {
                // Tools are offered while steps < maxToolSteps. With the default 3, the fourth
                // call gets no tools, so it can only answer in text.
                val toolsArr = if (steps < options.maxToolSteps) tools else null
                // A null step means the call was interrupted or failed after the retry rules in
                // runStep.
                val step = runStep(h, start, toolsArr) ?: break

                // Write the assistant message + placeholder tool results
                // immediately (before tools execute) so the chat layer sees
                // the turn's progress.
                val assistant = JSONObject().put("role", "assistant")
                    .put("content", if (step.text.isEmpty()) JSONObject.NULL else step.text)
                // Tool-call arguments are serialised back to a JSON string for the assistant
                // message.
                if (step.toolCalls.isNotEmpty()) {
                    val calls = JSONArray()
                    for (c in step.toolCalls) {
                        calls.put(JSONObject().put("id", c.id).put("type", "function")
                            .put("function", JSONObject().put("name", c.name).put("arguments", c.args.toString())))
                    }
                    assistant.put("tool_calls", calls)
                }
                // Deep copy. The `assistant` object itself goes into the chat and committedMessage,
                // and interrupt may trim it. The next step's messages keep the full text.
                start.put(JSONObject(assistant.toString()))

                val text = step.text
                // Commits go through pendingCommits so they stay in order with this reply's
                // playback.
                loop.execute {
                    h.pendingCommits.add("assistant" to {
                        commit(assistant)
                        h.committedMessage = assistant
                        if (text.isNotEmpty()) hooks.onAgentSaid(text, false)
                    })
                    applyCommits(h)
                    // Fires even if the commit is still deferred because the handle is not
                    // current.
                    if (step.leaked) hooks.onLeakedEndCall()
                }

                // A step without tool calls is the final answer.
                if (step.toolCalls.isEmpty()) break

                // The same placeholder objects go into `start` and, when committed, into `chat`.
                // Filling in a result later updates both.
                val placeholders = step.toolCalls.map { c ->
                    JSONObject().put("role", "tool").put("tool_call_id", c.id)
                        .put("content", RUNNING_TOOL_PLACEHOLDER)
                        .also { start.put(it) }
                }
                // Tool messages are committed after the assistant message queued above, because
                // both go through the same list in order.
                loop.execute {
                    for (json in placeholders) h.pendingCommits.add("tool" to { commit(json) })
                    applyCommits(h)
                }

                // Tools are awaited in call order, though they may run concurrently.
                for ((i, call) in step.toolCalls.withIndex()) {
                    val json = placeholders[i]
                    val result = awaitTool(h, call)
                    if (result != null) {
                        // Mutates the placeholder in place; chatVersion is bumped on the loop
                        // because the transcript content changed.
                        json.put("content", result)
                        loop.execute { chatVersion++; hooks.onToolResult(call.name, call.args, result) }
                    } else {
                        // Keep draining off the loop until it really returns.
                        workers.execute {
                            // With no handle, awaitTool waits until the tool returns or
                            // toolTimeoutMs passes, so a late result still lands in the
                            // transcript.
                            val content = awaitTool(null, call) ?: "The tool did not finish."
                            loop.execute { json.put("content", content); chatVersion++ }
                        }
                    }
                }
                // An interruption during tool waits stops the loop before another model call.
                if (h.interrupted) break
                steps++
            }
        } catch (e: Exception) {
            // Exceptions are reported, but generationDone is still set below so the handle can
            // finish.
            log("reply failed: ${e.message}")
            hooks.onError("Voice engine: ${e.message}")
        }
        // Runs on every exit path. A handle that is still queued, or was never scheduled, is
        // finished later through pump or discard.
        loop.execute {
            h.generationDone = true
            if (h !== current && !h.interrupted) return@execute
            checkDone(h)
        }
    }

    /** One LLM call; null means interrupted or failed. */
    private fun runStep(h: SpeechHandle, messages: JSONArray, tools: JSONArray?): Step? {
        // Makes at most two attempts, and retries only when the first failed before any text was
        // produced.
        for (attempt in 0..1) {
            val latch = CountDownLatch(1)
            // Set by the event callback and read after the latch is released.
            var transient: String? = null
            // Every delta passes through this filter. Only what it returns is spoken; its spoke
            // and endCall flags feed the Step.
            val spokenText = CallRules.SpokenText()
            val calls = ArrayList<ToolCall>()
            val replyText = StringBuilder()
            val splitter = SentenceSplitter()

            // The backend is resolved again on each attempt.
            val backend = llm()
            val started = System.currentTimeMillis()
            log("model turn: ${backend.model}, ${messages.length()} messages" +
                if (tools == null) ", no tools" else "")
            // Events that arrive after an interruption are ignored.
            val call = backend.chat(messages, tools) { ev ->
                if (h.interrupted) return@chat
                when (ev) {
                    is LlmEvent.Text -> {
                        val safe = spokenText.push(ev.delta)
                        if (safe.isNotEmpty()) {
                            replyText.append(safe)
                            // Each complete sentence goes to TTS as soon as the splitter emits it.
                            for (s in splitter.push(safe)) speak(h, s)
                        }
                    }
                    is LlmEvent.ToolCall -> {
                        // Arguments that do not parse become an empty object instead of failing
                        // the step.
                        val argsJson = try { JSONObject(ev.arguments) } catch (e: Throwable) { JSONObject() }
                        val future = CompletableFuture<String>()
                        // Whether the reply had spoken text before this tool call.
                        val ctx = ToolContext(replyText.isNotEmpty())
                        // Launching is deferred: the closure runs on the loop and the tool itself
                        // on a worker.
                        val run = {
                            hooks.onToolStarted(ev.name, argsJson)
                            runningTools.incrementAndGet()
                            workers.execute {
                                try { future.complete(toolRunner.run(ev.name, argsJson, ctx)) }
                                catch (e: Exception) { future.complete("The tool failed: ${e.message}") }
                                finally { runningTools.decrementAndGet() }
                            }
                        }
                        calls.add(ToolCall(ev.id, ev.name, argsJson, future))
                        // The reply may be interrupted before this runs.
                        loop.execute {
                            // An interrupted reply completes the future with a message so
                            // awaitTool returns. An unscheduled one parks the launch in
                            // pendingTools.
                            when {
                                h.interrupted -> future.complete("The call moved on before the tool ran.")
                                h.scheduled -> run()
                                else -> h.pendingTools.add(run)
                            }
                        }
                    }
                    is LlmEvent.Done -> {
                        // Flushes whatever the filter and splitter still hold before releasing the
                        // latch.
                        val tail = spokenText.end()
                        if (tail.isNotEmpty()) {
                            replyText.append(tail)
                            for (s in splitter.push(tail)) speak(h, s)
                        }
                        splitter.flush()?.let { speak(h, it) }
                        latch.countDown()
                    }
                    is LlmEvent.Error -> {
                        transient = ev.message
                        latch.countDown()
                    }
                }
            }.also { h.llmCall = it }
            // Wakes every 100 ms to cancel the call on interruption or close, instead of waiting
            // out the stream.
            while (!latch.await(100, TimeUnit.MILLISECONDS)) {
                if (h.interrupted || closed) { call.cancel(); break }
            }
            h.llmCall = null
            // Cancelling TTS stops any audio still coming for this step.
            if (h.interrupted) { h.ttsStream?.cancel(); return null }
            val error = transient
            if (error != null) {
                loop.execute { hooks.onError(error) }
                // One retry, but only before anything was said — a retry after
                // spoken text would repeat it.
                if (attempt != 0 || replyText.isNotEmpty()) { h.ttsStream?.end(); h.ttsStream = null; return null }
                Thread.sleep(400)
                continue
            }
            log("model done in ${System.currentTimeMillis() - started} ms: " +
                "${replyText.take(60)}" +
                if (calls.isNotEmpty()) " + ${calls.size} tool call(s)" else "")

            // Ending the stream lets TTS emit Done. Clearing it makes the next step open a new
            // stream.
            h.ttsStream?.end()
            h.ttsStream = null
            // Reported only when the filter spoke nothing and no tools were called.
            if (!spokenText.spoke && calls.isEmpty()) loop.execute { hooks.onEmptyTurn() }
            return Step(replyText.toString().trim(), calls, spokenText.endCall)
        }
        return null
    }

    /**
     * Opens the handle's TTS stream on first use and pushes one sentence, flushing so audio starts
     * without waiting for more text.
     */
    private fun speak(h: SpeechHandle, sentence: String) {
        if (h.interrupted || sentence.isBlank()) return
        val stream = h.ttsStream ?: run {
            // Counted on the loop. The matching decrement comes from TtsEvent.Done or Error in
            // onTts.
            loop.execute { h.ttsOpen++ }
            tts.stream { ev -> loop.execute { onTts(h, ev) } }.also { h.ttsStream = it }
        }
        log("say: ${sentence.take(80)}")
        // Locked because the loop reads `spoken` in onTts and heardText while this worker thread
        // appends to it.
        synchronized(h.spoken) { h.spoken.append(sentence).append(' ') }
        stream.pushText(sentence)
        stream.flush()
    }

    private fun onTts(h: SpeechHandle, ev: TtsEvent) {
        when (ev) {
            is TtsEvent.Audio -> {
                // Late audio from a cancelled or finished handle is dropped.
                if (h.interrupted || h.done) return
                // Marks the text sent so far against the audio position, for heardText.
                h.renderedChars = synchronized(h.spoken) { h.spoken.length }
                // Audio of a handle that is not current is copied to its exact length, since the
                // event's buffer may be longer.
                if (h === current) forward(h, ev.pcm, ev.len)
                else h.pendingAudio.add(if (ev.len == ev.pcm.size) ev.pcm else ev.pcm.copyOf(ev.len))
            }
            // Clamped at 0 so an extra Done cannot make the count negative.
            TtsEvent.Done -> { h.ttsOpen = maxOf(0, h.ttsOpen - 1); checkDone(h) }
            is TtsEvent.Error -> { hooks.onError(ev.message); h.ttsOpen = maxOf(0, h.ttsOpen - 1); checkDone(h) }
        }
    }

    // -------- interruption --------

    private fun interrupt(h: SpeechHandle, source: String) {
        // Stops generation, TTS and playback for one handle. If it was playing, the transcript is
        // trimmed to what the caller heard.
        if (h.interrupted || h.done) return
        // Non-interruptible handles yield only to "programmatic" and "close".
        if (!h.allowInterruptions && source != "programmatic" && source != "close") return
        h.interrupted = true
        h.llmCall?.cancel()
        h.ttsStream?.cancel()
        h.pendingAudio.clear()

        if (h === current) {
            // Played time is what was written minus what is still queued: 4000 ms written with
            // 1500 ms queued gives 2500 ms.
            val playedMs = h.writtenMs - sink.queuedMs
            // The sink is cleared only after queuedMs has been read for playedMs.
            sink.clear()
            val heard = heardText(h, playedMs)
            log("interrupted by $source after $playedMs ms of ${h.writtenMs} ms: \"${heard.take(60)}\"")
            val full = h.committedMessage
            // A JSON null content counts as empty text.
            val fullText = full?.opt("content")?.let { if (it == JSONObject.NULL) "" else it.toString() } ?: ""
            // The committed message is trimmed in place, which also changes `chat`. The step's
            // deep copy in `start` keeps the full text.
            if (full != null && fullText.isNotEmpty() && heard != fullText) {
                // Transcript keeps only what was actually heard.
                full.put("content", heard.ifEmpty { JSONObject.NULL }).put("interrupted", true)
                chatVersion++
                hooks.onAgentSaid(heard, true)
            } else if (full == null && heard.isNotEmpty()) {
                val json = JSONObject().put("role", "assistant").put("content", heard).put("interrupted", true)
                commit(json)
                hooks.onAgentSaid(heard, true)
            }
        } else {
            // A handle that never played drops its deferred commits, so it leaves nothing in the
            // transcript.
            h.pendingCommits.clear()
            log("$source: dropped a reply before it played")
        }

        // Only a handle whose generation has ended finishes here. Otherwise the pipeline's final
        // loop post calls checkDone.
        if (h.generationDone) checkDone(h)
    }

    /** The portion of `h` the user actually heard. */
    private fun heardText(h: SpeechHandle, playedMs: Long): String {
        val spoken = synchronized(h.spoken) { h.spoken.toString().trim() }
        if (spoken.isEmpty() || playedMs <= 0) return ""
        // Interpolate char position between the marks bracketing playedMs.
        var chars = 0
        var ms = 0L
        for ((m, c) in h.audioMarks) {
            // Finds the last mark at or before playedMs.
            if (m <= playedMs) { chars = c; ms = m } else break
        }
        // When playback ended before the first mark, the first mark's character count is used.
        if (chars == 0 && h.audioMarks.isNotEmpty()) chars = h.audioMarks[0].second
        val next = h.audioMarks.firstOrNull { it.first > playedMs }
        if (next != null && next.first > ms) {
            // Example: marks (200 ms, 20) and (400 ms, 45) with playedMs 300 give 20 + 25*100/200
            // = 32 characters.
            chars += ((next.second - chars) * (playedMs - ms) / (next.first - ms)).toInt()
        }
        // Counts within one character of the end return the whole text with no ellipsis.
        if (chars >= spoken.length - 1) return spoken
        // Cuts at the last space at or before the estimate. Without one, it cuts mid-word at the
        // estimate.
        val cut = spoken.lastIndexOf(' ', chars.coerceIn(0, spoken.length - 1))
        return (if (cut > 0) spoken.substring(0, cut) else spoken.substring(0, chars)).trim() + "…"
    }

    private fun pauseEnabled() = options.resumeFalseInterruption

    /**
     * Caller speech long enough to count as an interruption. It either pauses the reply for a
     * possible resume or interrupts it at once.
     */
    private fun interruptByAudioActivity() {
        val cur = current ?: return
        if (cur.interrupted || cur.done || !cur.allowInterruptions) return
        cancelFalseInterruptionTimer()
        if (pauseEnabled()) {
            val speaking = agentState == "speaking"
            if (pausedSpeech?.handle !== cur) log("caller talking over the agent: paused")
            // Refreshes the timeout on a pause already held for this handle, including one started
            // with 0 by onStartOfSpeech.
            updatePausedSpeech(cur, options.falseInterruptionTimeoutMs)
            sink.pause()
            // Goes to "listening" only if the agent was speaking. A reply still "thinking" keeps
            // that state.
            if (speaking) setAgentState("listening")
        } else {
            interrupt(cur, "audio_activity")
        }
    }

    private fun updatePausedSpeech(h: SpeechHandle, timeoutMs: Long) {
        val paused = pausedSpeech
        // A new record stores the current agentState, which resumeFromFalseInterruption restores
        // if no audio was written.
        if (paused != null && paused.handle === h) paused.timeoutMs = timeoutMs
        else pausedSpeech = PausedSpeech(h, agentState, timeoutMs)
    }

    private fun cancelFalseInterruptionTimer() {
        falseInterruptionTimer?.cancel(false)
        falseInterruptionTimer = null
    }

    private fun startFalseInterruptionTimer(timeoutMs: Long) {
        cancelFalseInterruptionTimer()
        // Clears its own reference before resuming, so cancelFalseInterruptionTimer later does not
        // cancel a future that has already run.
        falseInterruptionTimer = loop.schedule({ falseInterruptionTimer = null; resumeFromFalseInterruption(timeoutMs) }, timeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun resumeFromFalseInterruption(timeoutMs: Long) {
        val paused = pausedSpeech ?: return
        // The paused handle is no longer playing, so only the record is dropped.
        if (current !== paused.handle) { pausedSpeech = null; return }
        // Wait while a user turn is still pending.
        if (hooks.isTurnPending()) {
            // Polls every 200 ms while a turn is pending.
            falseInterruptionTimer = loop.schedule({ resumeFromFalseInterruption(timeoutMs) }, 200, TimeUnit.MILLISECONDS)
            return
        }
        pausedSpeech = null
        falseInterruptionTimer = null
        // Nothing to resume if the handle ended meanwhile.
        if (paused.handle.done || paused.handle.interrupted) return
        sink.resume()
        // "speaking" if audio had been written, otherwise the state saved when the pause began.
        setAgentState(if (paused.handle.writtenMs > 0) "speaking" else paused.agentState)
        log("false interruption: resumed after ${timeoutMs} ms")
        // The handle may have finished generating while paused; checkDone can now finish it.
        checkDone(paused.handle)
    }

    /**
     * Ends a pause, optionally interrupting the paused reply, and always resumes the sink.
     */
    private fun cancelSpeechPause(interruptPaused: Boolean) {
        cancelFalseInterruptionTimer()
        val paused = pausedSpeech ?: return
        if (interruptPaused && !paused.handle.interrupted && paused.handle.allowInterruptions) {
            interrupt(paused.handle, "user_turn")
        }
        pausedSpeech = null
        sink.resume()
    }

    // -------- preemptive generation --------

    private fun cancelPreemptive(source: String) {
        // Clears `preemptive` before discarding, so the handle is not reused.
        val cur = preemptive ?: return
        preemptive = null
        discard(cur.handle, source)
    }

    /**
     * Unlike finish, it runs no done callbacks and does not touch current or the queue, since
     * preemptive handles are not queued until adopted.
     */
    private fun discard(h: SpeechHandle, source: String) {
        if (h.done) return
        h.interrupted = true
        h.done = true
        h.llmCall?.cancel()
        h.ttsStream?.cancel()
        h.pendingAudio.clear()
        h.pendingCommits.clear()
        h.pendingTools.clear()
        log("preemptive reply dropped ($source)")
    }

    // -------- Recognition.Hooks --------

    override fun onStartOfSpeech(ev: SileroVad.Event) {
        // Any new speech cancels a pending auto-resume.
        hooks.onUserState(true)
        cancelFalseInterruptionTimer()
        val cur = current
        // When the agent is not speaking, for example "thinking", the reply is paused at once with
        // timeout 0, before the duration threshold is reached.
        if (agentState != "speaking" && pauseEnabled() &&
            cur != null && !cur.interrupted && !cur.done && cur.allowInterruptions
        ) {
            if (pausedSpeech?.handle !== cur) {
                updatePausedSpeech(cur, 0)
                sink.pause()
            }
        }
    }

    override fun onEndOfSpeech(ev: SileroVad.Event) {
        hooks.onUserState(false)
        // The timer starts only when the caller stops, with the stored timeout. A pause with
        // timeout 0 therefore resumes on the next loop pass unless a turn is pending.
        pausedSpeech?.let { startFalseInterruptionTimer(it.timeoutMs) }
    }

    override fun onVadInferenceDone(ev: SileroVad.Event) {
        // Speech at least interruptionMinDurationMs long (500 by default) counts as a real
        // interruption.
        if (ev.speechDurationMs >= options.interruptionMinDurationMs) interruptByAudioActivity()
    }

    override fun onInterimTranscript(text: String, language: String?) =
        hooks.onUserTranscript(text, false, language)

    override fun onFinalTranscript(text: String, language: String?, speaking: Boolean) {
        hooks.onUserTranscript(text, true, language)
        // A final transcript counts as speech activity, so it pauses or interrupts the current
        // reply.
        interruptByAudioActivity()
        // Re-arm the false-interruption timer when the caller is no longer speaking; the paused
        // reply then waits for it, or for the end of turn, instead of being cut now.
        if (!speaking && pausedSpeech != null) {
            // Otherwise the caller is still speaking or nothing is paused, and cancelSpeechPause
            // interrupts any paused reply.
            startFalseInterruptionTimer(options.falseInterruptionTimeoutMs)
        } else cancelSpeechPause(true)
    }

    /**
     * Starts a reply before the turn is confirmed, as long as the agent is not already replying.
     */
    override fun onPreemptiveGeneration(transcript: String, confidence: Double, startedSpeakingAt: Long?) {
        if (!options.preemptiveGeneration || closed) return
        val cur = current
        // An active reply blocks preemptive generation.
        if (cur != null && !cur.interrupted && !cur.done) return
        // A newer interim result replaces the previous speculative reply.
        cancelPreemptive("user_turn")
        // Skip when the caller has been talking too long.
        if (startedSpeakingAt != null &&
            System.currentTimeMillis() - startedSpeakingAt > options.preemptiveMaxSpeechMs) return
        // Caps speculative replies per user turn.
        if (preemptiveCount >= options.preemptiveMaxRetries) return
        preemptiveCount++
        log("preemptive reply for \"${transcript.take(60)}\"")
        // Generate against the current transcript but do NOT commit the user
        // message yet — onEndOfTurn does that when the turn is confirmed.
        val h = generateReply(transcript, schedule = false, source = "preemptive")
        // Records the chatVersion it was built on for the check in onEndOfTurn.
        preemptive = Preemptive(h, transcript, chatVersion)
    }

    /**
     * Confirms a user turn. It clears queued and current speech, then adopts the preemptive reply
     * or starts a new one, commits the user message and schedules the reply. It returns true on
     * every path.
     */
    override fun onEndOfTurn(info: Recognition.EndOfTurn): Boolean {
        if (closed) return true
        // The hook may drop the turn before any speech is interrupted.
        if (!hooks.onUserTurn(info.transcript)) { cancelPreemptive("ignored"); return true }
        preemptiveCount = 0
        val cur = current?.takeIf { !it.interrupted && !it.done }
        // An uninterruptible reply keeps playing and the caller's words are not committed.
        if (cur != null && !cur.allowInterruptions) {
            log("caller spoke during a reply that cannot be interrupted; words dropped")
            cancelPreemptive("uninterruptible")
            return true
        }

        // Drop queued speech, release any pause, then interrupt the current reply.
        for (queued in queue) interrupt(queued, "user_turn")
        // Interrupting the paused reply here, before the current one, releases the sink.
        cancelSpeechPause(true)
        cur?.let { interrupt(it, "user_turn") }

        var adopted: SpeechHandle? = null
        preemptive?.let { p ->
            preemptive = null
            // Adopted only if the normalised text matches and nothing in the transcript or
            // instructions has changed since it began.
            if (equivalent(p.transcript, info.transcript) && p.chatVersion == chatVersion && !p.handle.done) {
                adopted = p.handle
                log("using the preemptive reply (${System.currentTimeMillis() - p.handle.createdAt} ms head start)")
            } else {
                discard(p.handle, "turn changed")
            }
        }
        // Falls back to a fresh reply for the confirmed transcript.
        val handle = adopted ?: generateReply(info.transcript, schedule = false)
        val userMessage = JSONObject().put("role", "user").put("content", info.transcript)
        commit(userMessage)
        // The user message is committed here instead, so the deferred copy must not commit it a
        // second time.
        handle.pendingCommits.removeAll { it.first == "user" }

        // Scheduling also launches parked tools and may start playback at once.
        scheduleSpeech(handle)
        log("turn: \"${info.transcript.take(80)}\" (end of utterance ${info.endOfUtteranceDelayMs} ms, " +
            "transcription ${info.transcriptionDelayMs} ms)")
        return true
    }

    override fun onSttError(message: String) = hooks.onError(message)

    // -------- helpers --------

    private fun equivalent(a: String, b: String): Boolean {
        fun norm(s: String) = Regex("[^\\p{L}\\p{N}]+").replace(s.lowercase(), " ").trim()
        return norm(a) == norm(b)
    }

    /**
     * `closed` is set at once so worker loops stop. The loop then cancels and interrupts every
     * reply with the "close" source, which bypasses allowInterruptions.
     */
    fun close() {
        closed = true
        loop.execute {
            cancelFalseInterruptionTimer()
            cancelPreemptive("close")
            // Queued replies first, as in interruptAll.
            for (h in queue) interrupt(h, "close")
            current?.let { interrupt(it, "close") }
            // Handles interrupted while queued are dropped without being pumped.
            queue.clear()
            pausedSpeech = null
            // Leaves the sink unpaused after any pending false-interruption pause.
            sink.resume()
        }
    }

    // Poll a tool result so a cancelled reply doesn't wait out a slow tool.
    // Returns null only when `source` was interrupted.
    private fun awaitTool(source: SpeechHandle?, c: ToolCall): String? {
        val deadline = System.currentTimeMillis() + options.toolTimeoutMs
        while (true) {
            try {
                return c.future.get(200, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // Checked only between slices, so giving up takes up to 200 ms.
                if (source?.interrupted == true) return null
                // The deadline counts from the first call, so a result that arrives after it is
                // ignored.
                if (System.currentTimeMillis() > deadline) return "The tool timed out."
            } catch (e: Exception) {
                // Execution and interruption errors become a message for the model instead of
                // failing the step.
                return "The tool failed: ${e.message}"
            }
        }
    }
}
