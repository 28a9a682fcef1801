package expo.modules.pocketphone.voice

import expo.modules.kotlin.ModuleHost
import expo.modules.pocketphone.PocketPhoneModule
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** TurnDetector on a stand-in model (test data): the sigmoid of 8 × (the mean of its input features − 0.15). */
@RunWith(RobolectricTestRunner::class)
class TurnDetectorTest {
  private val ctx = RuntimeEnvironment.getApplication()

  @Before
  fun addTheModelAsAnAsset() {
    // Robolectric reads assets only from the packed apk (android_merged_assets is not read), so the
    // model goes in as one more asset path.
    val apk = File(ctx.cacheDir, "turn-model.apk")
    ZipOutputStream(apk.outputStream()).use { zip ->
      zip.putNextEntry(ZipEntry("assets/smart-turn-v3.2-cpu.onnx"))
      javaClass.getResourceAsStream("smart-turn-v3.2-cpu.onnx")!!.use { it.copyTo(zip) }
    }
    ReflectionHelpers.callInstanceMethod<Int>(ctx.assets, "addAssetPath", ClassParameter.from(String::class.java, apk.path))
  }

  @Test
  fun benchProbesReadAWavAndScoreTheTurn() {
    val pcm = ShortArray(8000) + voiced(24000) + ShortArray(24000)
    // A chunk of odd size (with its pad byte) before the data, as some writers leave.
    val wav = ByteBuffer.allocate(56 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(48 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
      .put("LIST".toByteArray()).putInt(3).put("ab\u0000\u0000".toByteArray())
      .put("data".toByteArray()).putInt(pcm.size * 2)
    pcm.forEach { wav.putShort(it) }
    val file = File(ctx.cacheDir, "clip.wav").apply { writeBytes(wav.array()) }
    val host = ModuleHost(PocketPhoneModule(), ctx)
    val vad = host.call("voiceBenchVad", file.path) as String
    val eot = host.call("voiceBenchEot", file.path) as String
    // All 3.5 s were read past the odd chunk; the voice is found from about 0.5 s to its end.
    assertTrue(vad, vad.startsWith("vad: 3.5 s of audio"))
    val start = Regex("""start (\S+) s""").find(vad)!!.groupValues[1].toDouble()
    assertTrue(vad, start in 0.4..0.7 && vad.lines().size == 3)
    val end = Regex("""end +(\S+) s""").find(vad)!!.groupValues[1]
    // The turn is scored where the voice ended, and the whole clip scores as TurnDetector scores it.
    assertTrue(eot, eot.lines()[1].startsWith("end of speech at $end s") && eot.lines().size == 3)
    val whole = TurnDetector(ctx).predict(pcm).probability
    assertTrue(eot, eot.lines()[2].startsWith("whole clip → continues p=%.2f".format(whole)))
  }

  @Test
  fun featuresIgnoreLoudnessAndKeepTheLastEightSecondsHeard() {
    val detector = TurnDetector(ctx)
    val speech = voiced(128000)
    val p = detector.predict(speech).probability
    assertTrue(detector.predict(ShortArray(16000)).probability < 0.01)
    // Zero-mean unit-variance first: a quieter caller gets the same verdict.
    assertEquals(p, detector.predict(ShortArray(speech.size) { (speech[it] / 4).toShort() }).probability, 1e-3)
    // Noise before the last 8 s, and after the samples counted, is not scored.
    val rnd = Random(1)
    val noise = ShortArray(32000) { (rnd.nextGaussian() * 4000).toInt().toShort() }
    assertEquals(p, detector.predict(noise + speech + noise, 160000).probability, 1e-3)
    detector.close()
  }
}
