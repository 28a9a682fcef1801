/*
 * Drives Activity, the part of a call that turns an end of turn into model requests, speech and
 * playback, using scripted fakes on a single-threaded loop and a worker pool. The fake model
 * records a copy of each request's messages and whether tools were offered. It then runs the
 * script on a worker with the call's 1-based number. The fake voice turns each text into 160
 * samples per character. The sink counts the samples written and reports queuedMs from a field the
 * test sets. The hooks append state names and spoken lines to events, which the tests poll and
 * read in order.
 */
package expo.modules.pocketphone.voice

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A scripted model and voice (10 ms of audio per character) and a sink that reports queuedMs as told. */
@RunWith(RobolectricTestRunner::class)
class ActivityTest {
  /**
   * Every call into Activity is submitted to this one thread, so those calls run one at a time.
   */
  private val loop = Executors.newSingleThreadScheduledExecutor()
  private val workers = Executors.newCachedThreadPool()
  private val events = CopyOnWriteArrayList<String>()
  private val calls = CopyOnWriteArrayList<Pair<JSONArray, Boolean>>()
  private var script: (Int, (LlmEvent) -> Unit) -> Unit = { _, _ -> }
  /**
   * The milliseconds said to be still waiting to play: 0 lets a reply finish, and a fixed value
   * keeps voiced audio held.
   */
  @Volatile private var queued = 0L
  @Volatile private var written = 0

  private val llm = object : Llm {
    override val label = "s"
    override val model = "s"
    override fun chat(messages: JSONArray, tools: JSONArray?, onEvent: (LlmEvent) -> Unit): Cancellable {
      // The messages are copied through a string, so later changes that Activity makes to its
      // history do not alter what was recorded.
      calls += JSONArray(messages.toString()) to (tools != null)
      val n = calls.size
      workers.execute { script(n, onEvent) }
      return object : Cancellable { override fun cancel() {} }
    }
  }
  private val tts = object : Tts {
    override val label = "t"
    override fun stream(onEvent: (TtsEvent) -> Unit) = object : TtsStream {
      // At 10 ms per character and 16 kHz, "One." gives 4 × 160 = 640 samples.
      override fun pushText(text: String) { events += "tts $text"; onEvent(TtsEvent.Audio(ShortArray(160 * text.length), 160 * text.length)) }
      override fun flush() {}
      override fun end() = onEvent(TtsEvent.Done)
      override fun cancel() {}
    }
  }
  private val sink = object : AudioSink {
    override fun write(pcm: ShortArray, len: Int) { written += len }
    override fun clear() { events += "clear" }
    override fun pause() { events += "pause" }
    override fun resume() { events += "resume" }
    override val queuedMs get() = queued
  }
  private val hooks = object : Activity.Hooks {
    override fun onUserState(speaking: Boolean) {}
    override fun onUserTranscript(text: String, isFinal: Boolean, language: String?) {}
    override fun onAgentSaid(text: String, interrupted: Boolean) { events += "said $text" + if (interrupted) " [cut]" else "" }
    override fun onAgentState(state: String) { events += state }
    override fun onToolStarted(name: String, args: JSONObject) { events += "tool $name $args" }
    override fun onToolResult(name: String, args: JSONObject, result: String) {}
    override fun onUserTurn(text: String) = true
    override fun onError(message: String) { events += "error $message" }
    override fun onEmptyTurn() {}
    override fun onLeakedEndCall() {}
    override fun isTurnPending() = false
  }
  private val tool = object : ToolRunner {
    override fun run(name: String, args: JSONObject, context: ToolContext) = "sunny"
  }

  private fun activity(o: Activity.Options = Activity.Options()) =
    Activity(loop, workers, { llm }, tts, sink, JSONArray().put(JSONObject().put("name", "weather")), tool, hooks, o) {}

  /**
   * Runs the end of turn on the loop and blocks until it has been handled there.
   */
  private fun turn(a: Activity, text: String) =
    loop.submit { a.onEndOfTurn(Recognition.EndOfTurn(text, 1.0, null, null, 0, 0)) }.get()

  /**
   * Polls every 10 ms for up to 5 s until what has been logged at least times times, and fails
   * with the whole log if it has not.
   */
  private fun waitFor(what: String, times: Int = 1) {
    val end = System.currentTimeMillis() + 5_000
    while (events.count { it == what } < times) {
      assertTrue("no $what in $events", System.currentTimeMillis() < end)
      Thread.sleep(10)
    }
  }

  /**
   * Joins each message's content with "|". A message without content adds an empty segment, and a
   * JSON null content reads as "null".
   */
  private fun JSONArray.contents() = (0 until length()).joinToString("|") { getJSONObject(it).optString("content") }

  @After fun stop() { loop.shutdownNow(); workers.shutdownNow() }

  @Test fun toolStepsEndInASpokenAnswer() {
    script = { n, emit ->
      when {
        // The first call fails with a 503, and the next call is the retry.
        n == 1 -> emit(LlmEvent.Error("Model: 503", 503))
        // Any call that offered tools answers with a tool call whose arguments are not valid JSON.
        // The history is expected to carry those arguments as "{}".
        calls[n - 1].second -> { emit(LlmEvent.ToolCall("c$n", "weather", "{bad")); emit(LlmEvent.Done("tool_calls", 0, 0)) }
        else -> { emit(LlmEvent.Text("It is sunny today.")); emit(LlmEvent.Done("stop", 0, 0)) }
      }
    }
    turn(activity(Activity.Options(maxToolSteps = 2)), "Weather?")
    waitFor("listening")
    // One retry after the error; after two tool steps the model gets no tools and must answer.
    assertEquals(listOf(true, true, true, false), calls.map { it.second })
    val last = calls.last().first
    // The last request holds six messages: an empty first one, the question, then two pairs of an
    // assistant tool call (null content) and a tool result.
    assertEquals("|Weather?|null|sunny|null|sunny", last.contents())
    assertEquals("{}", last.getJSONObject(4).getJSONArray("tool_calls").getJSONObject(0).getJSONObject("function").getString("arguments"))
    assertTrue(events.containsAll(listOf("error Model: 503", "tool weather {}", "tts It is sunny today.", "said It is sunny today.")))
    // "It is sunny today." has 18 characters, so 18 × 160 samples reached the sink.
    assertEquals(160 * 18, written)
  }

  @Test fun aTurnCutsTheReplyToWhatWasHeard() {
    script = { n, emit ->
      if (n == 1) {
        emit(LlmEvent.Text("The first part is here. "))
        // The first sentence is voiced once the second starts; let it play before the rest comes.
        emit(LlmEvent.Text("Then a second part follows.")); while (written == 0) Thread.sleep(5)
      }
      emit(LlmEvent.Done("stop", 0, 0))
    }
    queued = 200 // of the 500 ms written, 300 ms have played
    val a = activity()
    turn(a, "Tell me")
    // Both sentences, 50 characters in all, are written by now, which is 500 ms of audio.
    waitFor("said The first part is here. Then a second part follows.")
    turn(a, "Stop")
    // With 300 ms heard at 10 ms a character, the first 30 characters, "The first part is here.
    // Then a", are kept and end in an ellipsis.
    waitFor("said The first part is here. Then a… [cut]")
    assertTrue("clear" in events)
    // The reply to "Stop" asks the model from a worker, after the cut is reported.
    val end = System.currentTimeMillis() + 5_000
    while (calls.size < 2 && System.currentTimeMillis() < end) Thread.sleep(5)
    val m = calls.last().first
    assertEquals("|Tell me|The first part is here. Then a…|Stop", m.contents())
    // The cut assistant message carries interrupted = true.
    assertTrue(m.getJSONObject(2).getBoolean("interrupted"))
  }

  @Test fun aPreemptiveReplyIsUsedOnlyForTheSameWords() {
    script = { n, emit -> emit(LlmEvent.Text("Reply $n is ready.")); emit(LlmEvent.Done("stop", 0, 0)) }
    val a = activity()
    // The model is asked on the guessed words alone, before any end of turn.
    loop.submit { a.onPreemptiveGeneration("book a table", 0.9, null) }.get()
    waitFor("tts Reply 1 is ready.")
    assertEquals(0, written) // nothing plays before the turn is confirmed
    // "Book a table." counts as the same words as "book a table", so the ready reply plays and no
    // new call is made.
    turn(a, "Book a table.")
    waitFor("listening")
    assertEquals(1, calls.size)
    assertTrue(written > 0)
    // This guess differs from the turn that follows, so reply 2 is dropped and a third call is
    // made. The history keeps reply 1 but not reply 2.
    loop.submit { a.onPreemptiveGeneration("at seven", 0.9, null) }.get()
    waitFor("tts Reply 2 is ready.")
    turn(a, "at eight")
    waitFor("said Reply 3 is ready.")
    assertFalse("said Reply 2 is ready." in events)
    assertEquals("|Book a table.|Reply 1 is ready.|at eight", calls.last().first.contents())
  }

  @Test fun talkOverPausesThenResumesButClosingLinesCannotBeCut() {
    queued = 100
    // Talk-over with no words pauses playback, then resumes it once this 100 ms timeout passes.
    val a = activity(Activity.Options(falseInterruptionTimeoutMs = 100))
    loop.submit { a.say("Hello there.") }.get()
    waitFor("speaking")
    val vad = SileroVad.Event(SileroVad.Type.INFERENCE_DONE, 0.0, 600.0, 0.0, 0.9, 1.0, AudioFrame(ShortArray(0), 16_000), true, 0.0, 600.0)
    loop.submit { a.onVadInferenceDone(vad); a.onEndOfSpeech(vad) }.get()
    waitFor("speaking", 2)
    // Keeps only the short state entries and drops the first one, leaving the pause-and-resume
    // sequence.
    assertEquals(listOf("speaking", "pause", "listening", "resume", "speaking"), events.filter { it.length < 10 }.drop(1))
    // A final transcript after the caller stopped waits for the resume instead of cutting the reply.
    loop.submit { a.onVadInferenceDone(vad); a.onFinalTranscript("uh huh", null, false) }.get()
    waitFor("speaking", 3)
    assertFalse("clear" in events)
    // With nothing left queued, the greeting ends and the agent goes back to listening.
    queued = 0
    waitFor("listening", 3)
    queued = 100
    // A line said with allowInterruptions = false still pauses under talk-over. The turn "wait"
    // neither clears it nor asks the model.
    loop.submit { a.say("Goodbye now.", allowInterruptions = false) }.get()
    waitFor("said Goodbye now.")
    loop.submit { a.onVadInferenceDone(vad) }.get()
    turn(a, "wait")
    assertEquals(0, calls.size)
    assertFalse("clear" in events)
    // There is one pause for each of the three talk-overs.
    assertEquals(3, events.count { it == "pause" })
  }

  @Test fun interruptingAllOrClosingAlsoStopsTheQueuedReply() {
    queued = 100
    for (closing in listOf(false, true)) {
      val a = activity()
      // Cleared each round, so waitFor counts only this round's entries.
      events.clear()
      loop.submit { a.say("One."); a.say("Two.") }.get()
      waitFor("tts Two.")
      Thread.sleep(100) // Two is voiced and held until it plays
      // Either call must stop "Two." before it is reported as said.
      if (closing) a.close() else a.interruptAll()
      waitFor("listening")
      assertFalse("said Two." in events)
    }
  }
}
