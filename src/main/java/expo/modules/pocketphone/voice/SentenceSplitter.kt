/*
 * Splits streamed text into sentences as deltas arrive. push appends each delta to a shared buffer
 * and cuts complete sentences off its front, and flush returns whatever remains at the end.
 */
package expo.modules.pocketphone.voice

internal class SentenceSplitter(
  private val minChars: Int = 12,
) {
  private val buffer = StringBuilder()

  /**
   * Cuts repeatedly, so one delta can yield several sentences. Example with minChars 12: "Hi. How
   * are you? " gives "Hi. How are you?", because the '.' at index 2 is under 12 chars.
   */
  fun push(delta: String): List<String> {
    buffer.append(delta)
    val out = mutableListOf<String>()
    while (true) {
      val end = nextCut() ?: break
      val sentence = buffer.substring(0, end).trim()
      buffer.delete(0, end)
      if (sentence.isNotEmpty()) out.add(sentence)
    }
    return out
  }

  fun flush(): String? {
    val rest = buffer.toString().trim()
    buffer.setLength(0)
    return rest.ifEmpty { null }
  }

  private fun nextCut(): Int? {
    val s = buffer
    for (i in s.indices) {
      val c = s[i]
      if (c == '\n' && (i + 1) >= minChars) return i + 1
      if (c == '!' || c == '.' || c == '?' || c == '\u0964') {
        val after = if (i + 1 < s.length) s[i + 1] else null
        val isBoundary = after == null || after == ' ' || after == '\n'
        if (!isBoundary) continue
        if ((i + 1) < minChars) continue
        if (isLikelyAbbreviation(s, i)) continue
        // A terminator at the very end of the buffer is held back, since the next delta might
        // continue it.
        if (after == null) return null
        return i + 1
      }
    }
    return null
  }

  private fun isLikelyAbbreviation(s: CharSequence, dotIndex: Int): Boolean {
    var start = dotIndex - 1
    // Takes the word that starts after the last space before the dot, so "Dr." or "A." counts as
    // an abbreviation.
    while (start >= 0 && s[start] != ' ') start--
    val word = s.subSequence(start + 1, dotIndex).toString()
    if (word.length <= 2 && word.isNotEmpty() && word[0].isUpperCase()) return true
    return word in setOf("Dr", "Mr", "Mrs", "Ms", "Rs", "No", "St", "vs", "etc")
  }
}
