package expo.modules.pocketphone.voice

import android.content.Context
import android.util.Log
import expo.modules.pocketphone.voice.providers.AndroidSpeech
import expo.modules.pocketphone.voice.providers.FallbackStt
import expo.modules.pocketphone.voice.providers.FallbackTts
import expo.modules.pocketphone.voice.providers.OpenAiLlm
import expo.modules.pocketphone.voice.providers.Providers
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one voice call on the phone: fetches the session config, builds the speech providers,
 * drives turn-taking, the model and its tools, watches for silence and answering machines,
 * takes voicemail messages, and reports the transcript when the call ends.
 */
class VoiceSession(
  private val context: Context,
  private val base: String,
  private val runToken: String,
  val sessionId: String,
  private val ticket: String,
  private val sink: AudioSink,
  private val log: (String) -> Unit,
  /** Called once, when the call is hung up. */
  private val onEnd: () -> Unit,
) : Activity.Hooks, ToolRunner {

  /**
   * The session's single loop thread, and a worker pool for blocking work such as HTTP;
   * results hop back through [loop].
   */
  private val loop = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "pocket-voice").apply { priority = Thread.MAX_PRIORITY - 1 } }
  private val workers = Executors.newCachedThreadPool { r -> Thread(r, "pocket-voice-work").apply { isDaemon = true } }

  /**
   * HTTP allows 15 s to connect and 60 s per read.
   */
  private val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

  private lateinit var config: JSONObject
  private var stt: Stt? = null
  private var tts: Tts? = null
  @Volatile private var llm: Llm? = null
  private var activity: Activity? = null
  private var recognition: Recognition? = null
  private var vad: SileroVad? = null
  private var turnDetector: TurnDetector? = null
  private var mailbox: JSONObject? = null

  private val startedAt = System.currentTimeMillis()

  /** The transcript so far, in the shape POST /api/voice/engine/end stores. */
  private val transcript = JSONArray()
  private val errors = ArrayList<String>()

  @Volatile var ended = false
    private set
  @Volatile private var reason = "ended"

  /** Set when the first caller audio arrives; [machine] is set when a machine answers. */
  @Volatile private var answeredAt: Long? = null
  @Volatile private var machine: String? = null
  @Volatile private var closing = false
  @Volatile private var agentBusy = false
  /** When the line last fell quiet. */
  @Volatile private var quietSince = startedAt
  @Volatile private var userSpeaking = false
  private var askedAgainFor = -1L
  private var beepedAt: Long? = null
  private var spokeAfterBeep = false

  private var interim = ""

  @Volatile private var lastUserAt = 0L
  @Volatile private var lastAgentAt = 0L

  private val monologue = CallRules.MonologueWatch()
  private var monologueLogged = false
  private var nudger: CallRules.SilenceNudger? = null

  private var watch: ScheduledFuture<*>? = null
  private var limit: ScheduledFuture<*>? = null

  /** How long the session config and then the providers took to arrive; logged once setup is done. */
  @Volatile private var configMs = 0L
  @Volatile private var providersMs = 0L

  /** True once the fallback model has taken over; the switch happens only once per call. */
  private var switchedLlm = false

  /** Whether the agent is busy or audio is still queued for playback. */
  val busy: Boolean get() = activity?.busy == true || sink.queuedMs > 0

  fun start(onConfig: (JSONObject) -> Boolean) {
    // The ticket is an HTTP POST, so it runs on the worker pool; the loop must never wait on the network.
    workers.execute {
      val tStart = System.currentTimeMillis()
      val session = try {
        postJson("$base/api/voice/engine/session", JSONObject().put("ticket", ticket))?.optJSONObject("config")
          ?: throw IllegalStateException("no session config")
      } catch (e: Exception) {
        log("engine could not start: ${e.message}")
        errors.add("engine: ${e.message}")
        hangUp("engine error"); return@execute
      }
      configMs = System.currentTimeMillis() - tStart
      loop.execute {
        // stop() or dispose() may have run while the config was being fetched.
        if (ended) return@execute
        // A rejected config ends the session without hangUp, so onEnd is not called.
        if (!onConfig(session)) { ended = true; return@execute }
        config = session
        // Hand the providers the app's prefs before anything is built.
        Providers.prefs = context.getSharedPreferences("pocket-voice", Context.MODE_PRIVATE)
        val fail: (Throwable) -> Unit = { e ->
          log("engine could not start: ${e.message}")
          Log.w("PocketVoice", "engine setup failed", e)
          err("Voice engine: ${e.message}")
          hangUp("engine error")
        }
        // Building the providers may block, so it runs on the worker pool too.
        workers.execute {
          val tBuild = System.currentTimeMillis()
          val built = runCatching { buildProviders() }
          built.onSuccess { providersMs = System.currentTimeMillis() - tBuild }
          built.exceptionOrNull()?.let { e -> loop.execute { fail(e) } }
          // Success and failure both go back to the loop. setUp is skipped if the call ended
          // during the build, and the providers built for it are closed; a throw inside setUp
          // hangs up through fail.
          built.onSuccess { b -> loop.execute { if (!ended) runCatching { setUp(b) }.onFailure(fail) else { b.stt.close(); b.tts.close() } } }
        }
      }
    }
  }

  /** What buildProviders hands to setUp. */
  private class Built(
    val stt: Stt,
    val tts: Tts,
    val sttNames: List<String>,
    val ttsNames: List<String>,
  )

  /**
   * Builds the speech-to-text and text-to-speech chains from the config: the first entry is
   * preferred, the rest back it up. A device primary on either side uses Android's own speech
   * for both.
   */
  private fun buildProviders(): Built {
    /**
     * With no language configured, the providers get "auto".
     */
    val language = config.optString("language").ifBlank { "auto" }
      val sttChain = listOf(config.getJSONObject("stt")) + jsonList(config.optJSONArray("sttFallback"))
      val ttsChain = listOf(config.getJSONObject("tts")) + jsonList(config.optJSONArray("ttsFallback"))
      val sttProviders = ArrayList<Stt>(); val sttNames = ArrayList<String>()
      val ttsProviders = ArrayList<Tts>(); val ttsNames = ArrayList<String>()

      /**
       * A device primary on either side replaces both chains, and their fallback entries are
       * ignored.
       */
      if (sttChain[0].optString("provider") == "device" || ttsChain[0].optString("provider") == "device") {
        // One AndroidSpeech serves both hearing and speaking.
        val pair = AndroidSpeech(context, { sink.queuedMs > 0 }, log)
        sttProviders.add(pair.stt); sttNames.add("Android")
        ttsProviders.add(pair.tts); ttsNames.add("Android")
      } else {
        // A provider whose constructor throws is left out and reported, and the rest keep their
        // order. An empty result is caught below.
        fun <P> List<JSONObject>.through(kind: String, make: (JSONObject) -> P, into: ArrayList<P>, names: ArrayList<String>) =
          forEach { cfg ->
            runCatching { into.add(make(cfg)); names.add(Providers.name(cfg.optString("provider"))) }
              .onFailure { err("${Providers.name(cfg.optString("provider"))} $kind: ${it.message}") }
          }
        sttChain.through("STT", { Providers.stt(it, language) }, sttProviders, sttNames)
        ttsChain.through("TTS", { Providers.tts(it, language) }, ttsProviders, ttsNames)
      }

      if (sttProviders.isEmpty()) throw IllegalStateException("No speech-to-text provider could start.")
      // The speech-to-text side already built is closed, as nothing else will.
      if (ttsProviders.isEmpty()) { sttProviders.forEach { it.close() }; throw IllegalStateException("No text-to-speech provider could start.") }
      /**
       * A single provider is used directly, without a fallback wrapper.
       */
      val builtStt = if (sttProviders.size == 1) sttProviders[0] else FallbackStt(sttProviders, sttNames) { err(it) }
      val builtTts = if (ttsProviders.size == 1) ttsProviders[0] else FallbackTts(ttsProviders, ttsNames) { err(it) }
      /**
       * prewarm runs here, once, so the loop never waits on it.
       */
      // once, on the worker pool; a failure closes what was built, as the caller never sees it
      runCatching { builtTts.prewarm() }.onFailure { builtStt.close(); builtTts.close(); throw it }
      return Built(builtStt, builtTts, sttNames, ttsNames)
  }

  /** Runs on the loop: wires the built providers to the model, VAD and recognition, then greets or takes a message. */
  private fun setUp(b: Built) {
    val t0 = System.currentTimeMillis()
    mailbox = config.optJSONObject("mailbox")
    val builtStt = b.stt
    val builtTts = b.tts
    val sttNames = b.sttNames
    val ttsNames = b.ttsNames
    stt = builtStt; tts = builtTts

    val llmCfg = config.getJSONObject("llm")
    llm = OpenAiLlm(llmCfg.optString("apiBase"), llmCfg.optString("key"), llmCfg.optString("model"))

    val promptText = config.optString("system").ifBlank { "You are a helpful phone assistant. Keep replies short." }
    val greeting = config.optString("greeting").takeIf { it.isNotBlank() }
    // When there is a greeting but no mailbox, the greeting is spoken first — tell the model,
    // so it does not greet the caller a second time.
    val instructions = if (greeting != null && mailbox == null) {
      "$promptText\n\nYou already greeted the caller with: \"$greeting\""
    } else promptText

    val v = SileroVad(context, SileroVad.Options(minSilenceMs = 450.0, prefixPaddingMs = 300.0))
    vad = v
    // The turn model is optional; without it turns end on silence.
    turnDetector = runCatching { TurnDetector(context) }
      .onFailure { log("end-of-turn model unavailable, turns end on silence: ${it.message}") }
      .getOrNull()

    // The model is read through a lambda, not passed as a value, so the fallback that onError
    // installs is used by later requests.
    val act = Activity(loop, workers, { llm!! }, builtTts, sink, config.optJSONArray("tools") ?: JSONArray(),
      this, this, log = log)
    act.setInstructions(instructions)
    activity = act

    val rec = Recognition(loop, workers, v, builtStt, turnDetector, act, log = log)
    recognition = rec
    rec.start()

    val maxSeconds = config.optInt("maxSeconds", 900)
    // The default is 900 s, or 15 min. The log line divides by 60 in whole numbers, so 90 s shows
    // as "1 min".
    limit = loop.schedule({ timeUp() }, maxSeconds.toLong(), TimeUnit.SECONDS)

    val nudge = config.optJSONObject("nudge")
    // An object without "enabled" turns the nudge on. Mailbox mode never nudges.
    if (nudge != null && nudge.optBoolean("enabled", true) && mailbox == null) {
      nudger = CallRules.SilenceNudger(nudge.optInt("afterSeconds", 7), nudge.optInt("max", 2))
    }

    // One watch, once a second, serves both the nudge and machine detection.
    if (mailbox == null && (nudger != null || config.optBoolean("machineDetect"))) {
      // A task that throws would stop a fixed-rate schedule for good, so each tick swallows its
      // own failure.
      watch = loop.scheduleAtFixedRate({ runCatching { tickQuiet() } }, 1, 1, TimeUnit.SECONDS)
    }

    log("engine v2 on the phone: ${sttNames.firstOrNull()} hears, ${ttsNames.firstOrNull()} speaks, ${llmCfg.optString("model")} thinks, ${config.optJSONArray("tools")?.length() ?: 0} tools, up to ${maxSeconds / 60} min, turn model ${if (turnDetector != null) "on" else "off"} (config ${configMs} ms, providers ${providersMs} ms, setup ${(System.currentTimeMillis() - t0)} ms)")

    if (mailbox != null) takeMessage()
    else if (greeting != null) act.say(greeting, allowInterruptions = true)
  }

  /** Ends the session at once and stops both thread pools. */
  fun dispose() {
    // This ends at once, with no report and no onEnd.
    ended = true
    runCatching { loop.shutdownNow() }
    runCatching { workers.shutdownNow() }
  }

  /** The JSONObjects of an array; an absent array is empty and non-object entries are skipped. */
  private fun jsonList(arr: JSONArray?): List<JSONObject> {
    if (arr == null) return emptyList()
    val out = ArrayList<JSONObject>()
    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
    return out
  }

  /** Caller audio. Copies out the frame and hands it to the loop. */
  fun pushCallerPcm(pcm: ShortArray, len: Int) {
    if (ended) return
    // The loop reads the frame later, so it gets its own copy of the first len samples.
    val frame = pcm.copyOf(len)
    loop.execute {
      // The first caller frame marks the answer. The quiet clock starts here, so ringing time
      // never counts as silence.
      if (answeredAt == null) { answeredAt = System.currentTimeMillis(); quietSince = answeredAt!! }
      recognition?.push(frame, frame.size)
    }
  }

  // -- Activity.Hooks ---------------------------------------------------------------

  override fun onUserTurn(text: String): Boolean {
    // Machines, mailbox mode and a closing call never start a model turn.
    if (machine != null || mailbox != null || closing) return false
    return !CallRules.isSoundTag(text) // only real words make a turn
  }

  override fun onUserTranscript(text: String, isFinal: Boolean, language: String?) {
    if (CallRules.isSoundTag(text)) return
    if (!isFinal) { interim = text; return }   // kept for the hang-up transcript
    interim = ""
    nudger?.heard()
    checkMachine(text)
    lastUserAt = System.currentTimeMillis()
    log("heard: $text")
    transcript.put(line("user", text))
  }

  override fun onAgentSaid(text: String, interrupted: Boolean) {
    lastAgentAt = System.currentTimeMillis()
    transcript.put(line("agent", text).apply { if (interrupted) put("interrupted", true) })
  }

  override fun onToolStarted(name: String, args: JSONObject) {
    // Tool arguments are cut to 300 characters in the transcript.
    transcript.put(line("tool", "$name ${args.toString().take(300)}"))
  }

  override fun onToolResult(name: String, args: JSONObject, result: String) {
    log("$name → ${result.take(120)}")
  }

  override fun onEmptyTurn() = askAgain()

  override fun onLeakedEndCall() = hangUpWhenQuiet("agent")

  override fun onAgentState(state: String) {
    val busy = state == "speaking" || state == "thinking"
    // Only the change from busy to idle restarts the quiet clock.
    if (agentBusy && !busy) quietSince = System.currentTimeMillis()
    agentBusy = busy
  }

  override fun onUserState(speaking: Boolean) {
    userSpeaking = speaking
    if (speaking && beepedAt != null) spokeAfterBeep = true
    monologue.state(speaking, System.currentTimeMillis())
    if (!speaking) quietSince = System.currentTimeMillis()
  }

  override fun onError(message: String) {
    err(message)
    // A model failure switches to the fallback model, once.
    val fallback = config.optJSONObject("llmFallback")
    // Only errors prefixed "Model:" switch, and only the first time a fallback is configured.
    if (message.startsWith("Model:") && fallback != null && !switchedLlm) {
      switchedLlm = true
      llm = OpenAiLlm(fallback.optString("apiBase"), fallback.optString("key"), fallback.optString("model"))
      log("model fallback: ${fallback.optString("model")}")
    }
  }

  /** Whether recognition is still holding a turn that has not been handed on. */
  override fun isTurnPending() = (recognition?.turnPending == true)

  private fun err(message: String) {
    // errors is also written from worker threads, such as postJson failures, hence the lock. It
    // keeps at most 20 entries of at most 500 characters.
    synchronized(errors) { if (errors.size < 20) errors.add(message.take(500)) }
    log("error: $message")
  }

  // -- ToolRunner -------------------------------------------------------------------

  override fun run(name: String, args: JSONObject, context: ToolContext): String = try {
    when (name) {
      "handle_voicemail" -> {
        // The model reports that a voicemail answered.
        loop.execute { onMachine("voicemail") }
        "{\"ok\":true,\"note\":\"Handled. Say nothing more.\"}"
      }

      "end_call" -> {
        val why = args.optString("reason").ifBlank { "agent" }
        loop.execute {
          // A second end_call, or one after the time limit or the nudger has started closing, does
          // nothing.
          if (closing) return@execute
          closing = true
          val act = activity ?: return@execute hangUp(why)
          act.whenIdle(20_000) {
            if (ended) return@whenIdle
            // If the agent spoke last, hang up; if the caller did, say a closing line first.
            if (lastAgentAt > lastUserAt) { hangUp(why); return@whenIdle }
            speakTo(CallRules.Situations.closing(), interruptible = false) { hangUp(why) }
          }
        }
        "{\"ok\":true}"
      }

      else -> {
        val res = postJson("$base/api/voice/engine/action",
          JSONObject().put("sessionId", sessionId).put("name", name).put("args", args))
        // A failed request is returned to the model as a short error of our own.
          if (res == null) "{\"error\":\"The tool failed.\"}"
          else (res.opt("result") ?: res).toString()
      }
    }
  } finally { quietSince = System.currentTimeMillis() } // a tool call is not silence

  // -- timers and closings -----------------------------------------------------------

  /** Has the model speak for a situation; [onPlayed] runs once it has played, or at once without an activity. */
  private fun speakTo(instructions: String, interruptible: Boolean = true, onPlayed: (() -> Unit)? = null) {
    // Without an activity nothing can speak, so onPlayed runs at once, even after the call ended.
    // hangUp ignores the repeat.
    val act = activity ?: run { onPlayed?.invoke(); return }
    if (ended) return
    act.generateReply(instructions = instructions, allowInterruptions = interruptible, source = "situation")
      .let { handle -> onPlayed?.let { handle.onDone(it) } }
  }

  private fun timeUp() {
    if (ended || closing) return
    closing = true
    log("time limit reached")
    if (mailbox != null) { hangUp("message left"); return }
    speakTo(CallRules.Situations.timeUp(), interruptible = false) { hangUp("time limit") }
  }

  /** Once a second: the monologue check and the silence nudger. */
  private fun tickQuiet() {
    if (ended || closing || answeredAt == null) return
    checkMonologue()
    val keeper = nudger ?: return
    val now = System.currentTimeMillis()
    // The line is not quiet while anyone talks, a tool runs, or the caller waits on an answer.
    val talking = agentBusy || userSpeaking || machine != null || activity?.toolsRunning ?: 0 > 0 ||
      (lastUserAt > lastAgentAt && now - lastUserAt < 25_000)
    when (val step = keeper.tick(now, talking, quietSince)) {
      null -> Unit
      else -> {
        log("quiet line: ${step.action}")
        // A nudge restarts the quiet clock, so the next step is measured from this nudge.
        if (step.action == "nudge") { quietSince = now; speakTo(step.instructions, interruptible = true) }
        else { closing = true; speakTo(step.instructions, interruptible = false) { hangUp("no response") } }
      }
    }
  }

  /** Looks for an answering machine in what the other end said early in the call. */
  private fun checkMachine(text: String) {
    if (machine != null || ended || mailbox != null) return
    // Only the first minute after answering counts.
    if (System.currentTimeMillis() - (answeredAt ?: startedAt) > MACHINE_WINDOW_MS) return
    CallRules.classifyGreeting(text)?.let { onMachine(it) }
  }

  private fun onMachine(kind: String) {
    if (machine != null || ended) return
    machine = kind
    log("a machine answered: $kind")
    activity?.interruptAll("machine")
    // Only a voicemail with a configured, non-blank message waits to leave it. Any other machine
    // hangs up as "unreachable".
    val vm = if (kind == "voicemail") config.optJSONObject("voicemail")?.optString("message")?.trim().orEmpty() else ""
    if (vm.isEmpty()) hangUp(if (kind == "voicemail") "voicemail" else "unreachable")
    else onMachinePoll(System.currentTimeMillis(), vm)
  }

  /**
   * Leaves the voicemail message once the line has been quiet for 1.5 s (after at least 2 s
   * of waiting), or after 12 s in any case, and hangs up shortly after it has played.
   */
  private fun onMachinePoll(started: Long, message: String) {
    if (ended) return
    val now = System.currentTimeMillis()
    // The message waits at least 2 s, then needs 1.5 s of quiet with no one speaking. For example,
    // quiet from 1 s onward lets it play at 2 s, and the 12 s cap below applies otherwise.
    val quietNow = now - started > 2_000 && !userSpeaking && now - quietSince >= BEEP_QUIET_MS
    if (quietNow || now - started >= BEEP_WAIT_MS) {
      val handle = activity?.say(message, allowInterruptions = false)
      // The 1.5 s pause after playback keeps the end of the message from being cut off. Without an
      // activity there is nothing to play, so hang up at once.
      if (handle != null) handle.onDone { loop.schedule({ hangUp("voicemail") }, 1500, TimeUnit.MILLISECONDS) }
      else hangUp("voicemail")
    } else loop.schedule({ onMachinePoll(started, message) }, 250, TimeUnit.MILLISECONDS)
  }

  /**
   * Logs, once, when the other end has talked for 7 s without a pause within the first 35 s
   * of the call. Only logged; nothing acts on it.
   */
  private fun checkMonologue() {
    val now = System.currentTimeMillis()
    if (machine != null || ended || mailbox != null ||
      monologueLogged || now - (answeredAt ?: startedAt) > MONOLOGUE_WINDOW_MS
    ) return
    if (!config.optBoolean("machineDetect")) return
    val ms = monologue.length(now)
    if (ms < MONOLOGUE_MS) return
    monologueLogged = true
    log("monologue: the other end has talked for ${ms / 1000} s without a pause")
  }

  // -- voicemail ----------------------------------------------------------------------

  /** Mailbox mode: wait for the line to open, then greet, beep and record. */
  private fun takeMessage() {
    val mb = mailbox ?: return
    val greeting = config.optString("greeting")
    takeMessageWaitAnswer(System.currentTimeMillis(), greeting, mb)
  }

  /** Line open: say the greeting, play the beep, then wait on the caller's silence to end the message. */
  private fun takeMessageAfterAnswer(greeting: String, mb: JSONObject) {
    if (ended) return
    val act = activity ?: return
    // The greeting is not interruptible; once it has played, the beep follows and the
    // take-message clock starts on the caller's silence.
    act.say(greeting, allowInterruptions = false).onDone {
      if (ended) return@onDone
      val beep = CallRules.beepPcm()
      sink.write(beep, beep.size)
      // The sink plays the beep after write() returns, so the clocks below start 450 ms ahead.
      // Setting quietSince to that moment keeps the time spent on the greeting from counting as
      // the caller's silence.
      val beepedAt = System.currentTimeMillis() + 450   // its write() returns at once; the beep is heard this much later
      this.beepedAt = beepedAt
      quietSince = beepedAt
      // The silence that ends a message is never under 3 s. For example, silenceSeconds 1 gives
      // 3000 ms, and an absent value gives 7000 ms.
      val silence = maxOf(3, mb.optInt("silenceSeconds", 7)) * 1000L
      // In mailbox mode setUp starts no other watch, so this is the one that stop() cancels.
      watch = loop.scheduleAtFixedRate({
        if (ended || userSpeaking) return@scheduleAtFixedRate
        // The caller has left a message once they spoke after the beep, or once any of their
        // words are in the transcript.
        val spoke = spokeAfterBeep ||
          (0 until transcript.length()).any { transcript.optJSONObject(it)?.optString("role") == "user" }
        val now = System.currentTimeMillis()
        // Silence counts from the later of when the caller last stopped talking and when their
        // last final transcript arrived.
        val lastWord = maxOf(quietSince, lastUserAt)
        if (spoke && now - lastWord >= silence) { hangUp("message left"); return@scheduleAtFixedRate }
        // With no words after the beep, give up after the longer of 15 s and the silence window
        // plus 3 s. For example, silence 7 s gives 15 s, and silence 20 s gives 23 s.
        if (!spoke && now - beepedAt >= maxOf(15_000L, silence + 3_000)) hangUp("no message")
      }, 500, 500, TimeUnit.MILLISECONDS)
    }
  }

  /** Waits up to a minute for the line to open. */
  private fun takeMessageWaitAnswer(since: Long, greeting: String, mb: JSONObject) {
    if (ended) return
    // The line is polled every 100 ms. After 60 s the greeting goes ahead anyway.
    if (answeredAt == null && System.currentTimeMillis() - since <= 60_000) {
      loop.schedule({ takeMessageWaitAnswer(since, greeting, mb) }, 100, TimeUnit.MILLISECONDS)
      return
    }
    takeMessageAfterAnswer(greeting, mb)
  }

  // -- teardown ----------------------------------------------------------------------

  private fun hangUpWhenQuiet(why: String) {
    if (ended || closing) return
    closing = true
    // The model said goodbye without calling end_call.
    transcript.put(line("tool", "end_call (from the model's words)"))
    // Without an activity, hang up at once.
    activity?.let { it.whenIdle(20_000) { hangUp(why) }; return }
    hangUp(why)
  }

  private fun askAgain() {
    // At most one re-ask per caller transcript. askedAgainFor starts at -1, so the first empty
    // turn is always re-asked, even before any caller words.
    if (ended || closing || machine != null || mailbox != null || (askedAgainFor == lastUserAt)) return
    askedAgainFor = lastUserAt
    log("empty turn: asking the model again")
    // Reply from the loop, a moment later.
    loop.schedule({
      if (!ended && !closing) speakTo(CallRules.Situations.emptyTurn())
    }, 50, TimeUnit.MILLISECONDS)
  }

  private fun hangUp(why: String) {
    if (ended) return
    ended = true
    reason = why
    log("hang up: $why")
    sink.resume()
    onEnd()
  }

  /** Stop the engine: flush what was heard, release the providers, report the call. */
  fun stop(why: String) {
    // A reason already set by hangUp is kept. stop() itself never calls onEnd.
    if (!ended) { ended = true; reason = why }
    // The call is reported at most once.
    if (reported) return
    reported = true
    val durationMs = System.currentTimeMillis() - startedAt
    // A machine answer overrides the hang-up reason in the report.
    val reportReason = machine?.let { if (it == "voicemail") "voicemail" else "unreachable" } ?: reason
    loop.execute {
      // Timers are cancelled first, so no tick runs during teardown.
      limit?.cancel(false); watch?.cancel(false)
      // Words still being recognised are kept and marked partial.
      if (interim.isNotBlank()) transcript.put(line("user", interim.trim()).put("partial", true))
      runCatching { recognition?.close() }
      runCatching { activity?.close() }
      runCatching { stt?.close() }
      runCatching { tts?.close() }
      runCatching { vad?.close() }
      runCatching { turnDetector?.close() }
      // The worker gets a snapshot, so later writes on the loop do not reach the body being sent.
      val transcriptCopy = JSONArray(transcript.toString())
      val errorsCopy = synchronized(errors) { JSONArray(errors) }
      workers.execute {
        runCatching {
          val body = JSONObject().put("sessionId", sessionId)
            .put("reason", reportReason.take(120))
            .put("durationMs", durationMs).put("transcript", transcriptCopy)
            .put("engine", ENGINE)
          if (errorsCopy.length() > 0) body.put("errors", errorsCopy)
          postJson("$base/api/voice/engine/end", body)
        }.onFailure { log("could not report the call: ${it.message}") }
        // shutdown(), not shutdownNow(), so the report is sent before the pools stop.
        loop.shutdown(); workers.shutdown()
      }
    }
  }

  @Volatile private var reported = false

  /**
   * Each transcript line is capped at 8000 characters.
   */
  private fun line(role: String, text: String) =
    JSONObject().put("role", role).put("text", text.take(8000)).put("at", System.currentTimeMillis())

  private fun postJson(url: String, body: JSONObject): JSONObject? = try {
    val res = http.newCall(Request.Builder().url(url).header("authorization", "Bearer $runToken")
      .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute()
    val text = res.use { it.body?.string().orEmpty() }
    // A non-2xx response is recorded with its status and up to 200 characters of body. A 2xx body
    // that is not JSON yields null without an error.
    if (!res.isSuccessful) { err("${url.substringAfterLast('/')}: ${res.code} ${text.take(200)}"); null }
    else runCatching { JSONObject(text) }.getOrNull()
  } catch (e: Exception) { err("${url.substringAfterLast('/')}: ${e.message}"); null }

  companion object {
    /** Reported with every call, naming the engine that carried it. */
    const val ENGINE = "phone-v2"
    private const val BEEP_WAIT_MS = 12_000L
    private const val BEEP_QUIET_MS = 1500L
    private const val MACHINE_WINDOW_MS = 60_000L
    private const val MONOLOGUE_WINDOW_MS = 35_000L
    private const val MONOLOGUE_MS = 7_000L
  }
}
