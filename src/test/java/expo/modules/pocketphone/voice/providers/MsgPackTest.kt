/*
 * Round-trips values sized to cross MessagePack's compact forms, and checks that malformed input
 * throws.
 */
package expo.modules.pocketphone.voice.providers

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MsgPackTest {
  @Test fun roundTripsEveryWidth() {
    val ints = listOf(0, -1, -33, -100, 200, -200, 70_000, -70_000, 5_000_000_000L, -5_000_000_000L)
    val value = linkedMapOf(
      "ints" to ints, "big" to (1..20).toList(), "f" to 1.5, "g" to 0.25f, "b" to true, "n" to null,
      "s" to "é".repeat(20), "long" to "x".repeat(300), "bin" to ByteArray(300) { it.toByte() },
      "many" to (0 until 17).associate { "k$it" to it },
    )
    val back = MsgPack.decode(MsgPack.encode(value)) as Map<*, *>
    // Integers are compared as Long because decode may return a narrower type than the one
    // encoded.
    assertEquals(ints.map { it.toLong() }, (back["ints"] as List<*>).map { (it as Number).toLong() })
    assertArrayEquals(value["bin"] as ByteArray, back["bin"] as ByteArray)
    // Byte arrays compare by identity inside a map, so bin is checked on its own above.
    assertEquals(value.filterKeys { it != "ints" && it != "bin" }, back.filterKeys { it != "ints" && it != "bin" })
    assertEquals(value.keys.toList(), back.keys.toList())
    // -100 is below the negative fixint floor of -32, so it takes int8: the prefix 0xd0, then 256
    // − 100 = 156 = 0x9c.
    assertArrayEquals(byteArrayOf(0xd0.toByte(), 0x9c.toByte()), MsgPack.encode(-100))
  }

  @Test fun rejectsExtAndImpossibleLengths() {
    for (bad in listOf(byteArrayOf(0xd4.toByte(), 1, 2), byteArrayOf(0xc7.toByte(), 1, 1, 0),
      byteArrayOf(0xdb.toByte(), 0x7f, -1, -1, -1), byteArrayOf(0xdd.toByte(), -1, -1, -1, -1))) {
      assertThrows(IllegalStateException::class.java) { MsgPack.decode(bad) }
    }
  }
}
