package expo.modules.pocketphone.voice

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pure decisions for agent calls, kept UI- and audio-free so they are unit-testable.
 */
object CallRules {
    /**
     * Patterns run against squash() output: lowercase, with most punctuation turned into spaces.
     */
    private val CARRIER = listOf(
        "the (number|subscriber) you (have )?(dialed|dialled|called|are calling|are trying)",
        "(is|are) (currently )?(not reachable|switched off|out of (the )?(coverage|service)|not in service|temporarily unavailable|not answering|busy)",
        "(number|subscriber).{0,40}(does not exist|is not (in use|valid|reachable))",
        "all (our )?(lines|circuits) are busy",
        "please (try|call) (your call )?again (later|after some time)",
        "network (is )?busy",
        "आपके द्वारा डायल किया गया",
        "(स्विच|स्विच्ड) ?(ऑफ|बंद)|पहुंच से बाहर|पहुँच से बाहर|कवरेज (क्षेत्र )?से बाहर",
        "नंबर (मौजूद नहीं|अस्तित्व में नहीं)|उपलब्ध नहीं है कृपया",
        "कृपया (थोड़ी देर|कुछ देर) बाद",
        // romanized forms of the hindi carrier messages, as speech-to-text may emit them
        "aapke dwara dial",
        "(switch(ed)? off|poo?nch se bahar|network se bahar|number (exist|upalabdh) nahi)",
    ).map { Regex(it) }

    private val MAILBOX = listOf(
        "(can'?t|cannot|unable to) take your",
        "(person|party|customer|subscriber) you('re| are) (calling|trying to reach|dialing).{0,40}(not available|unavailable|can'?t)",
        "leave (me |us |your |a )?(a )?(short )?(message|name and number|number)",
        "(after|at) the (tone|beep)",
        "(at|after) the sound of the (tone|beep)",
        "(you('ve| have) reached|you are (now )?(in|connected to)) (the )?(voice ?mail|mailbox|answering)",
        "(voice ?mail|mailbox|answering (machine|service))( of| for| is| box)?",
        "(can'?t|cannot|unable to|not able to|not available to) (come to|get to|take|answer|pick up)( the| your)? (phone|call)",
        "record (your |a )?(message|name)",
        "when you('ve| have)? (finished|done) recording",
        "(press|hit) (1|one|pound|the pound|hash|star|#|\\*)",
        "आप (अपना )?(संदेश|मैसेज) (छोड़|रिकॉर्ड|दें)|संदेश छोड़|संदेश रिकॉर्ड|टोन के बाद|बीप (की आवाज़ )?के बाद|बीप के बाद",
        "(beep|tone|toon) ke baad|sandesh (chhod|chod|record)|message (chhod|chod|record)",
        "आप जिस व्यक्ति से संपर्क करना चाह रहे हैं.{0,60}(उपलब्ध|फोन नहीं उठा|संदेश)",
    ).map { Regex(it) }

    /**
     * Checked before CARRIER and MAILBOX, so a menu prompt counts as "ivr" even if it also
     * mentions a mailbox.
     */
    private val MENU = Regex("(press|dial) (1|one|2|two|3|three|9|nine|0|zero) (for|to)")

    /** lowercase; fold curly quotes; drop punctuation except kept marks; collapse whitespace */
    private fun squash(text: String?): String {
        val s = (text ?: "").lowercase()
        // Fold curly apostrophes before the next step, which would otherwise drop them, so "can’t"
        // still matches "can'?t".
        val a = Regex("[\u2018\u2019]").replace(s, "'")
        // \p{M} keeps combining marks such as Devanagari vowel signs, so Hindi words are not split
        // apart.
        val b = Regex("[^\\p{L}\\p{N}\\p{M}' ]+").replace(a, " ")
        return Regex("\\s+").replace(b, " ").trim()
    }

    /** reject audio-event descriptors before they reach tts, so they are never read aloud */
    fun isSoundTag(text: String?): Boolean {
        val t = text ?: ""
        if (t.isBlank()) return true
        // Removes [..], (..), *..* spans and note symbols. "[laughs] ♪" leaves no letter and
        // counts as a tag; "(sighs) ok" does not. Null or blank input counts as a tag.
        val stripped = t.replace(Regex("\\[[^\\]]*\\]|\\([^)]*\\)|\\*[^*]*\\*|[♪♫]"), " ")
        return !Regex("[\\p{L}\\p{N}]").containsMatchIn(stripped)
    }

    /** synthesized sine beep as 16-bit pcm samples */
    fun beepPcm(ms: Int = 450, hz: Double = 1000.0, rate: Int = 16000): ShortArray {
        // With the defaults, 16000 * 450 / 1000 = 7200 samples.
        val n = rate * ms / 1000
        val out = ShortArray(n)
        for (i in 0 until n) {
            // 160 samples is 10 ms at 16 kHz. The envelope is 0 at both ends.
            val env = min(1.0, min(i / 160.0, (n - i) / 160.0)) // short ramps kill click transients
            // A peak of 9000 stays well below the 16-bit limit of 32767.
            out[i] = (sin(2 * PI * hz * i / rate) * 9000 * env).roundToInt().toShort()
        }
        return out
    }

    /** "ivr" for menus and carrier messages, "voicemail" for mailbox greetings, null otherwise */
    fun classifyGreeting(text: String?): String? {
        val s = squash(text)
        // Text shorter than 8 characters after squash() is never classified.
        if (s.length < 8) return null
        if (MENU.containsMatchIn(s)) return "ivr"
        if (CARRIER.any { it.containsMatchIn(s) }) return "ivr"
        if (MAILBOX.any { it.containsMatchIn(s) }) return "voicemail"
        return null
    }

    /** a pause longer than this starts a new speech block */
    private const val PAUSE_BLOCK_GAP_MS = 1100L

    /**
     * Tracks speech/silence transitions to measure how long the current speech block has run.
     * A pause no longer than the gap continues the current block rather than starting a new one.
     */
    class MonologueWatch(private val gapMs: Long = PAUSE_BLOCK_GAP_MS) {
        private var blockStart: Long? = null
        private var lastEnd = 0L
        private var speaking = false

        /**
         * Calls must come in time order. Repeated calls with the same flag change nothing.
         */
        fun state(nowSpeaking: Boolean, t: Long) {
            if (nowSpeaking) {
                if (!speaking) {
                    // start a new block unless continuing one
                    if (blockStart == null || t - lastEnd > gapMs) blockStart = t
                }
            } else if (speaking) {
                // Only the speaking-to-silent edge moves lastEnd, so further silent calls keep the
                // original end time.
                lastEnd = t
            }
            speaking = nowSpeaking
        }

        /** ms since the current speech block began; 0 once silence has outlasted the gap */
        fun length(t: Long): Long {
            val s = blockStart ?: return 0L
            // After speech stops at 2000 in a block that began at 0, length(3000) is 3000 and
            // length(3200) is 0.
            return if (speaking || t - lastEnd <= gapMs) t - s else 0L
        }
    }

    /**
     * When a caller goes quiet past the grace window, ask whether they are still there up to
     * [max] times, then end the call. `count` counts consecutive quiet windows and resets when
     * the caller speaks.
     */
    class SilenceNudger(afterSeconds: Int = 7, max: Int = 2) {
        /**
         * Values are clamped: afterSeconds to at least 3 and max to at least 0. With max 0, the
         * first quiet window hangs up.
         */
        val afterSeconds = maxOf(3, afterSeconds)
        val max: Int = maxOf(0, max)
        private val afterMs = this.afterSeconds * 1000L
        var count = 0
            private set

        fun heard() {
            count = 0
        }

        fun tick(now: Long, busy: Boolean, quietSince: Long): Step? {
            // This does not move quietSince. Each call past the window uses up a check until the
            // caller restarts the window.
            if (busy || now - quietSince < afterMs) return null
            // With max 2, the first two quiet windows nudge. The third and every later one returns
            // hangup.
            return if (count >= max) {
                Step("hangup", Situations.quietGoodbye(max))
            } else {
                count++
                Step("nudge", Situations.quiet(afterSeconds, count, max))
            }
        }

        class Step(val action: String, val instructions: String)
    }

    /** Per-situation instruction text for the model. */
    object Situations {
        fun quiet(seconds: Int, nth: Int, max: Int) =
            "The caller has said nothing for $seconds seconds (check $nth of $max). In one short " +
            "sentence, in the caller's language, check whether they are still there."

        fun quietGoodbye(max: Int) =
            "The caller has not answered ${if (max == 1) "your check" else "$max checks"}. Say a " +
            "one-line goodbye in the caller's language; the line will close after you speak."

        fun timeUp() =
            "The call has reached its time limit. In one sentence, in the caller's language, wrap " +
            "up and say goodbye; the line will close after you speak."

        fun closing() =
            "You are ending the call but have not said anything since the caller last spoke. Say a " +
            "one-line goodbye now, in the caller's language."

        fun emptyTurn() =
            "The caller is waiting. In one short sentence, in the caller's language, tell them what " +
            "you just did or answer what they asked."
    }

    /**
     * Filters streamed model text for speech. Text is cut at the first markup (`{`, `*`, `<|`,
     * end_call) and withheld until it contains a letter or digit. `end()` scrubs the remainder
     * and notes an end_call tag, which is never spoken.
     */
    class SpokenText {
        var spoke = false
            private set
        var endCall = false
            private set
        private var held = ""
        private var pad = ""

        fun push(chunk: String): String {
            held += chunk
            // After a cut, held starts with the marker. Later pushes find it at index 0 and emit
            // nothing until end().
            val idx = cutAt(held)
            if (idx != -1) {
                val safe = held.substring(0, idx)
                held = held.substring(idx)
                return emit(safe)
            }
            // hold the tail back in case a cut marker is still arriving
            val keep = minOf(held.length, 12)
            val safe = held.substring(0, held.length - keep)
            held = held.substring(held.length - keep)
            return emit(safe)
        }

        fun end(): String {
            var tail = held
            held = ""
            if (END_CALL.containsMatchIn(tail)) endCall = true
            val raw = tail
            tail = clean(tail)
            // clean() trims, so the leading space is put back to keep the tail from running into
            // the previous word.
            if (tail.isNotEmpty() && raw[0].isWhitespace()) tail = " $tail"
            val out = emit(tail)
            // Pending text with no letter or digit is dropped at end rather than spoken.
            pad = ""
            return out
        }

        private fun emit(chunk: String): String {
            // Chunks made only of punctuation or spaces wait in pad. They are prepended to the
            // next chunk that has a letter or digit.
            if (!LETTER.containsMatchIn(chunk)) {
                pad += chunk
                return ""
            }
            spoke = true
            val out = pad + chunk
            pad = ""
            return out
        }

        private fun cutAt(s: String): Int {
            val m = CUT.find(s) ?: return -1
            if (END_CALL.containsMatchIn(s.substring(m.range.first))) endCall = true
            return m.range.first
        }

        companion object {
            private val END_CALL = Regex("\\bend_call\\b", RegexOption.IGNORE_CASE)
            private val LETTER = Regex("[\\p{L}\\p{N}]")
            private val CUT = Regex("\\{|\\*|<\\||\\(?\\bend_call\\b", RegexOption.IGNORE_CASE)

            /**
             * Drop markup the model leaks into the final utterance: `<|...` broken tags, `{...}`
             * descriptors, `*...*` spans and end_call tags. Collapses whitespace and tidies
             * punctuation.
             */
            fun clean(text: String): String {
                var s = text
                // An unclosed "<|" removes everything after it.
                s = s.replace(Regex("<\\|[\\s\\S]*$"), "")
                // Removes only braces with no braces inside, in one pass.
                s = s.replace(Regex("\\{[^{}]*\\}"), "")
                s = s.replace(Regex("\\*[^*]*\\*"), "")
                s = s.replace(Regex("\\(?\\s*end_call\\s*\\)?", RegexOption.IGNORE_CASE), "")
                s = Regex("\\s+").replace(s, " ")
                // "hello ." becomes "hello.".
                s = Regex("\\s+([.,!?])").replace(s, "$1")
                return s.trim()
            }
        }
    }
}
