/*
 * Converts Kotlin values to and from MessagePack bytes. encode walks a value recursively through
 * write. For each length or integer it picks the smallest header that fits, and it writes
 * multi-byte fields big-endian through ByteBuffer. Any type it does not recognize is written as
 * its toString. decode wraps the bytes in a Reader that consumes one value per read call,
 * recursing for arrays and maps. Reader throws IllegalStateException on ext tags, unknown tags, or
 * lengths larger than the bytes that remain.
 */
package expo.modules.pocketphone.voice.providers

/** Minimal MessagePack encoder/decoder; ext types are not supported. */
object MsgPack {
  fun encode(v: Any?): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    write(out, v)
    return out.toByteArray()
  }

  /**
   * Each branch writes a type tag, then any length field, then the payload; lists and maps
   * recurse, so nested values follow their header in order.
   */
  private fun write(out: java.io.ByteArrayOutputStream, v: Any?) {
    when (v) {
      null -> out.write(0xc0)
      is Boolean -> out.write(if (v) 0xc3 else 0xc2)
      is Int -> writeInt(out, v.toLong())
      is Long -> writeInt(out, v)
      is Double -> { out.write(0xcb); out.write(java.nio.ByteBuffer.allocate(8).putDouble(v).array()) }
      is Float -> { out.write(0xca); out.write(java.nio.ByteBuffer.allocate(4).putFloat(v).array()) }
      is String -> {
        val b = v.toByteArray(Charsets.UTF_8)
        when {
          // Fixstr puts the length in the tag's low five bits, so "hi" (2 bytes) becomes 0xa2
          // followed by its two bytes; lengths are UTF-8 byte counts, not character counts.
          b.size < 32 -> out.write(0xa0 or b.size)
          b.size < 256 -> { out.write(0xd9); out.write(b.size) }
          // The 16-bit length is written high byte first; out.write keeps only the low 8 bits of
          // its argument.
          b.size < 65536 -> { out.write(0xda); out.write(b.size shr 8); out.write(b.size and 0xff) }
          else -> { out.write(0xdb); out.write(java.nio.ByteBuffer.allocate(4).putInt(b.size).array()) }
        }
        out.write(b)
      }
      is ByteArray -> {
        when {
          v.size < 256 -> { out.write(0xc4); out.write(v.size) }
          v.size < 65536 -> { out.write(0xc5); out.write(v.size shr 8); out.write(v.size and 0xff) }
          else -> { out.write(0xc6); out.write(java.nio.ByteBuffer.allocate(4).putInt(v.size).array()) }
        }
        out.write(v)
      }
      is List<*> -> {
        when {
          // Fixarray holds up to 15 elements in the tag's low four bits.
          v.size < 16 -> out.write(0x90 or v.size)
          v.size < 65536 -> { out.write(0xdc); out.write(v.size shr 8); out.write(v.size and 0xff) }
          else -> { out.write(0xdd); out.write(java.nio.ByteBuffer.allocate(4).putInt(v.size).array()) }
        }
        for (x in v) write(out, x)
      }
      is Map<*, *> -> {
        when {
          v.size < 16 -> out.write(0x80 or v.size)
          v.size < 65536 -> { out.write(0xde); out.write(v.size shr 8); out.write(v.size and 0xff) }
          else -> { out.write(0xdf); out.write(java.nio.ByteBuffer.allocate(4).putInt(v.size).array()) }
        }
        // Entries are written in the map's own iteration order, each key followed by its value.
        for ((k, x) in v) { write(out, k); write(out, x) }
      }
      else -> write(out, v.toString())
    }
  }

  /**
   * Branches are tried in order, so the shortest form wins: 200 misses 0..127 and -32..-1 and
   * becomes 0xcc 0xc8, while -5 becomes the single byte 0xfb; 128..255 reaches the uint8 branch
   * only because the first branch already took 0..127.
   */
  private fun writeInt(out: java.io.ByteArrayOutputStream, v: Long) {
    when {
      v in 0..127 -> out.write(v.toInt())
      v in -32..-1 -> out.write(v.toInt() and 0xff)
      v in 0..255 -> { out.write(0xcc); out.write(v.toInt()) }
      v in 0..65535 -> { out.write(0xcd); out.write((v shr 8).toInt()); out.write((v and 0xff).toInt()) }
      v in 0..0xffffffffL -> { out.write(0xce); out.write(java.nio.ByteBuffer.allocate(4).putInt(v.toInt()).array()) }
      v in -128..127 -> { out.write(0xd0); out.write(v.toInt() and 0xff) }
      v in -32768..32767 -> { out.write(0xd1); out.write(java.nio.ByteBuffer.allocate(2).putShort(v.toInt().toShort()).array()) }
      v in -2147483648..2147483647 -> { out.write(0xd2); out.write(java.nio.ByteBuffer.allocate(4).putInt(v.toInt()).array()) }
      else -> { out.write(0xd3); out.write(java.nio.ByteBuffer.allocate(8).putLong(v).array()) }
    }
  }

  /**
   * Truncated input makes a ByteBuffer read throw BufferUnderflowException; bytes after the first
   * complete value are ignored.
   */
  fun decode(bytes: ByteArray): Any? = Reader(java.nio.ByteBuffer.wrap(bytes)).read()

  private class Reader(private val b: java.nio.ByteBuffer) {
    fun read(): Any? {
      // Masking gives the tag as 0..255 instead of a signed byte.
      val byte = b.get().toInt() and 0xff
      return when {
        byte <= 0x7f -> byte
        // Negative fixint: 0xfb gives 251 - 256 = -5.
        byte >= 0xe0 -> byte - 0x100
        byte in 0x80..0x8f -> map(byte and 0xf)
        byte in 0x90..0x9f -> list(byte and 0xf)
        byte in 0xa0..0xbf -> str(byte and 0x1f)
        byte == 0xc0 -> null
        byte == 0xc2 -> false
        byte == 0xc3 -> true
        byte == 0xc4 -> bin(b.get().toInt() and 0xff)
        byte == 0xc5 -> bin(b.short.toInt() and 0xffff)
        byte == 0xc6 -> bin(b.int)
        byte == 0xc7 || byte == 0xc8 || byte == 0xc9 -> throw IllegalStateException("msgpack ext unsupported")
        byte == 0xca -> b.float
        byte == 0xcb -> b.double
        byte == 0xcc -> b.get().toInt() and 0xff
        byte == 0xcd -> b.short.toInt() and 0xffff
        // uint32 is masked into a Long so values above Int.MAX_VALUE stay positive; small forms
        // return Int and 64-bit forms return Long, so the numeric type depends on the tag.
        byte == 0xce -> b.int.toLong() and 0xffffffffL
        byte == 0xcf -> b.long
        byte in 0xd4..0xd8 -> throw IllegalStateException("msgpack ext unsupported")
        byte == 0xd0 -> b.get().toInt()
        byte == 0xd1 -> b.short.toInt()
        byte == 0xd2 -> b.int
        byte == 0xd3 -> b.long
        byte == 0xd9 -> str(b.get().toInt() and 0xff)
        byte == 0xda -> str(b.short.toInt() and 0xffff)
        byte == 0xdb -> str(b.int)
        byte == 0xdc -> list(b.short.toInt() and 0xffff)
        byte == 0xdd -> list(b.int)
        byte == 0xde -> map(b.short.toInt() and 0xffff)
        byte == 0xdf -> map(b.int)
        else -> throw IllegalStateException("msgpack type $byte")
      }
    }
    // Rejects a negative count, such as an int32 length with its top bit set, and any count whose
    // minimum size exceeds the bytes remaining, all before anything is allocated.
    private fun need(n: Int, per: Int) {
      if (n < 0 || n.toLong() * per > b.remaining()) throw IllegalStateException("msgpack length $n")
    }
    private fun bin(n: Int): ByteArray { need(n, 1); val a = ByteArray(n); b.get(a); return a }
    private fun str(n: Int): String = String(bin(n), Charsets.UTF_8)
    private fun list(n: Int): List<Any?> { need(n, 1); return List(n) { read() } }
    // Every map entry needs at least two bytes, hence per = 2. LinkedHashMap keeps the insertion
    // order, and a duplicate key keeps its last value.
    private fun map(n: Int): Map<Any?, Any?> { need(n, 2); return LinkedHashMap<Any?, Any?>().also { m ->
      for (i in 0 until n) { val k = read(); m[k] = read() }
    } }
  }
}
