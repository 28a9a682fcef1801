/*
 * Exercises the call rules that need no I/O. These are: classifying an answering greeting,
 * spotting non-speech tags, filtering model output into speakable text, counting silence for
 * nudges and hang-up, bridging short pauses in a caller's monologue, and splitting streamed text
 * into sentences.
 */
package expo.modules.pocketphone.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRulesTest {
  @Test fun greetingsAndSoundTags() {
    val g = CallRules::classifyGreeting
    // A menu wins over the mailbox words in the same prompt.
    assertEquals("ivr", g("For voicemail, press 1 for sales."))
    assertEquals("ivr", g("The number you have dialled is currently switched off."))
    assertEquals("voicemail", g("Sorry, I can’t take your call right now."))
    assertEquals("voicemail", g("कृपया टोन के बाद अपना संदेश छोड़ें"))
    assertNull(g("Hello, who is this calling?"))
    // Null input and a greeting like "Busy!" get no class.
    assertNull(g(null)); assertNull(g("Busy!"))
    assertTrue(CallRules.isSoundTag("[laughs] ♪ *sighs*"))
    // No text at all counts as a tag.
    assertTrue(CallRules.isSoundTag(null))
    assertFalse(CallRules.isSoundTag("(sighs) ok"))
  }

  @Test fun spokenTextStopsAtMarkupAndNotesEndCall() {
    val t = CallRules.SpokenText()
    // end_call arriving split across chunks is never spoken.
    val said = t.push("Thanks for calling, goodbye! end_") + t.push("call") + t.end()
    assertEquals("Thanks for calling, goodbye! ", said)
    assertTrue(t.endCall)
    val j = CallRules.SpokenText()
    // Words after a descriptor are kept; the descriptor is not.
    assertEquals("Sure. more", j.push("Sure.") + j.push(" {\"tool\": \"x\"} more") + j.end())
    val p = CallRules.SpokenText()
    // Punctuation alone is not spoken, and spoke stays false.
    assertEquals("", p.push("...") + p.end())
    assertFalse(p.spoke)
    // JSON, stage directions, a trailing special token and the space before the stop are all
    // removed.
    assertEquals("Sure thing.", CallRules.SpokenText.clean("Sure {\"a\":1} thing *smiles* . <|eot"))
  }

  @Test fun nudgerCountsQuietWindowsThenHangsUp() {
    // Uses a 7 s window and 2 nudges. A gap of a full 7 000 ms since the third argument nudges,
    // while 6 999 ms does not, and a true second argument holds off the tick. The third quiet
    // window hangs up.
    val n = CallRules.SilenceNudger(7, 2)
    assertNull(n.tick(6_999, false, 0))
    assertNull(n.tick(9_000, true, 0))
    assertEquals("nudge", n.tick(7_000, false, 0)!!.action)
    assertEquals("nudge", n.tick(14_000, false, 7_000)!!.action)
    assertEquals("hangup", n.tick(21_000, false, 14_000)!!.action)
    // heard() starts the count over, so the next quiet window nudges again.
    n.heard()
    assertEquals("nudge", n.tick(30_000, false, 20_000)!!.action)
    // Bad settings are clamped: 3 s at least, and max 0 hangs up at once.
    assertEquals("hangup", CallRules.SilenceNudger(1, -1).tick(3_000, false, 0)!!.action)
  }

  @Test fun monologueBridgesShortPauses() {
    val m = CallRules.MonologueWatch()
    m.state(true, 0); m.state(false, 2_000)
    // A 1 000 ms pause is bridged and counted into the length. At 3 200 the pause has reached 1
    // 200 ms, which ends the monologue.
    assertEquals(3_000, m.length(3_000)); assertEquals(0, m.length(3_200))
    m.state(true, 3_000); m.state(true, 4_000)
    assertEquals(5_000, m.length(5_000))
    m.state(false, 5_000); m.state(false, 6_000); m.state(true, 6_200)
    // The 1 200 ms pause from 5 000 to 6 200 resets the count, so at 7 000 the monologue is 800 ms
    // long.
    assertEquals(800, m.length(7_000))
  }

  @Test fun splitterCutsSentencesButNotAbbreviationsOrNumbers() {
    val s = SentenceSplitter()
    assertEquals(listOf<String>(), s.push(""))
    // Neither "Mrs." nor "3.30" ends a sentence, and the short "Hi." stays joined to the rest.
    assertEquals(listOf("Hi. Please see Mrs. Rao at 3.30 today."), s.push("Hi. Please see Mrs. Rao at 3.30 today. Bring"))
    // A stop at the end of a delta waits for what follows.
    assertEquals(listOf<String>(), s.push(" the file."))
    // The Devanagari danda ends a sentence as well.
    assertEquals(listOf("Bring the file.", "ठीक है, मैं आता हूँ।"), s.push(" ठीक है, मैं आता हूँ। Ok"))
    // flush returns the unfinished remainder once, then null.
    assertEquals("Ok", s.flush()); assertNull(s.flush())
  }
}
