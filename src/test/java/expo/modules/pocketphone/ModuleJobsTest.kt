/*
 * Drives PocketPhoneModule through ModuleHost next to a live PocketInCallService and the
 * notification manager: the presence note kept by AlwaysOnService, listing, answering, toning,
 * muting and ending calls, and WhatsApp's chat, media lookup and file sharing. MediaStoreFiles
 * serves fixed rows from an in-memory table under the media authority so lookups have known files.
 * The host keeps each onCallsChanged body in events, and tearDown resets calls, the running flag,
 * presence items and WhatsApp arming, all of which outlive a test.
 */
package expo.modules.pocketphone

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.telecom.Call
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

/** The media store's files: WhatsApp's folders and others. */
class MediaStoreFiles : ContentProvider() {
  /**
   * An in-memory database, empty until onCreate fills it.
   */
  private val db = SQLiteDatabase.create(null)
  override fun onCreate() = true.also {
    db.execSQL("CREATE TABLE f(_id, _display_name, mime_type, _size, relative_path, date_added INTEGER)")
    // Only row 2 is a WhatsApp image outside Sent; row 3 is newer but in Sent, row 4 is a video
    // and row 5 sits in DCIM, so each other row is skipped for one reason.
    db.execSQL("""INSERT INTO f VALUES (2,'new photo.jpg','image/jpeg',1,'Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/',95),
      (3,'mine.jpg','image/jpeg',1,'Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Sent/',99),
      (4,'clip.mp4','video/mp4',1,'Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/',98),
      (5,'cam.jpg','image/jpeg',1,'DCIM/Camera/',97)""")
  }
  /**
   * The uri is ignored; projection, selection, its arguments and order go straight to the table.
   */
  override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("f", p, s, a, null, null, o)
  override fun getType(u: Uri) = null
  /**
   * Read-only: nothing is inserted, deleted or updated.
   */
  override fun insert(u: Uri, v: ContentValues?) = null
  override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
  override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Map<String, Any?>?>()
  /**
   * Only onCallsChanged bodies are kept, in order, so events.last() is the latest call list.
   */
  private val host = ModuleHost(PocketPhoneModule(), app) { name, body -> if (name == "onCallsChanged") events += body }
  /**
   * Only created, so the tests hand it calls directly through onCallAdded and onCallRemoved.
   */
  private val inCall = Robolectric.buildService(PocketInCallService::class.java).create()
  private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))

  @After
  fun tearDown() {
    // Removing through the service, not only CallRegistry, clears each call the way telecom would.
    CallRegistry.calls().forEach { inCall.get().onCallRemoved(it.second) }
    AlwaysOnService.running = false
    PocketPresence.setItems(app, "[]")
    WhatsAppBridge.disarm()
    host.destroy(); inCall.destroy()
  }

  /** Telecom hands the in-call service a call from this number. */
  private fun call(state: Int) = FakeCall(state).also {
    // The handle gives the call the number the module lists and the note shows.
    shadowOf(it.call).setDetails(CallDetailsBuilder.newBuilder().setState(state)
      .setHandle(Uri.fromParts("tel", "5551234567", null)).build())
    inCall.get().onCallAdded(it.call)
  }

  @Test
  fun presenceShowsTasksThenTheCallUntilTurnedOff() {
    // The app's launcher, which the idle note opens.
    val main = shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, "Main")).componentName
    shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    host.call("startAlwaysOn")
    // Robolectric doesn't run started services, so the intent startAlwaysOn sent is taken and
    // delivered by hand.
    val service = Robolectric.buildService(AlwaysOnService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    host.call("setPresence", """[{"tone":"work","title":"Table","detail":"calling"},
      {"tone":"needs","title":"Refund","detail":"approve?"},{"tone":"work","title":"Mail","detail":"sorting"}]""")
    var note = notes.getNotification(PocketPresence.NOTIFICATION_ID)
    assertEquals("2 agents working · 1 needs you", note.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(0xFFF5B301.toInt(), note.color)
    // Items keep their order; work shows ◐ and needs shows ●.
    assertEquals(listOf("◐ Table — calling", "● Refund — approve?", "◐ Mail — sorting"),
      note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { "$it" })
    // Malformed JSON gives the idle note rather than an error.
    host.call("setPresence", "[{bad")
    note = notes.getNotification(PocketPresence.NOTIFICATION_ID)
    assertEquals("Pocket is on", note.extras.getString(Notification.EXTRA_TITLE))

    // An active call replaces the agent list with the call and an End call action.
    call(Call.STATE_ACTIVE)
    note = notes.getNotification(PocketPresence.NOTIFICATION_ID)
    assertEquals("On a call · 5551234567", note.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(listOf("End call"), note.actions.map { "${it.title}" })

    host.call("stopAlwaysOn")
    // stopAlwaysOn also works by a start intent, delivered to the same service.
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertNull(notes.getNotification(PocketPresence.NOTIFICATION_ID))
  }

  @Test
  fun callsAreListedAnsweredTonedMutedAndEnded() {
    val fake = call(Call.STATE_RINGING)
    val calls = host.call("getCalls") as List<*>
    assertEquals(listOf("5551234567" to "ringing"), calls.map { it as Map<*, *>; it["number"] to it["state"] })
    // Adding the call already sent onCallsChanged with the same list getCalls returns.
    assertEquals(calls, events.last()!!["calls"])
    host.call("answerCall")
    assertEquals(listOf("answerCall"), fake.asked)
    shadowOf(fake.call).setState(Call.STATE_ACTIVE); shadowOf(fake.call).triggerStateChanged(Call.STATE_ACTIVE)
    assertEquals("active", ((events.last()!!["calls"] as List<*>)[0] as Map<*, *>)["state"])

    // One tone pair per character, each followed by a 180 ms pause.
    assertEquals(mapOf("sent" to "1#"), host.call("sendDtmf", "1#"))
    assertEquals(mapOf("muted" to true), host.call("setMuted", true))
    assertEquals(true, inCall.get().callAudioState.isMuted)
    // The promise forms of DTMF and mute read their arguments and settle the promise.
    val settled = mutableListOf<Any?>()
    // Records resolved values, or the code on rejection, so the order of outcomes can be checked.
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled += value }
      override fun reject(code: String, message: String?, cause: Throwable?) { settled += code }
    }
    SendDtmfPromiseFunction().invoke(arrayOf("2"), promise)
    SetMutedPromiseFunction().invoke(arrayOf(false), promise)
    assertEquals(listOf(mapOf("sent" to "2"), mapOf("muted" to false)), settled)
    assertEquals(false, inCall.get().callAudioState.isMuted)
    host.call("endCall")
    // Three tone pairs: "1" and "#" from the module, "2" from the promise form.
    assertEquals(listOf("answerCall") + List(3) { listOf("playDtmfTone", "stopDtmfTone") }.flatten() + "disconnectCall", fake.asked)
  }

  @Test
  fun whatsAppGetsTheChatAndFilesAndItsMediaComesBack() {
    // Without this package the chat can't be opened in WhatsApp.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
    host.call("whatsAppOpenChat", null, "15551234567", "hi there")
    val view = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "com.whatsapp", view.action to view.`package`)
    // The space in the text is encoded as %20.
    assertEquals("https://api.whatsapp.com/send?phone=15551234567&text=hi%20there", view.dataString)
    // Opening a chat arms the bridge for that package; whatsAppDisarm clears it.
    assertEquals("com.whatsapp", WhatsAppBridge.armedPackage)
    host.call("whatsAppDisarm")
    assertNull(WhatsAppBridge.armedPackage)

    Robolectric.setupContentProvider(MediaStoreFiles::class.java, "media")
    // Row 2's file content, which the module copies out.
    shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://media/external/file/2"), "photo".byteInputStream())
    // Newest WhatsApp image outside Sent since 90 s (100 s less the store's 10 s of slack).
    val got = host.call("whatsAppFindMedia", "image", 100_000.0) as Map<*, *>
    // The space in new photo.jpg comes back as an underscore.
    assertEquals("new_photo.jpg" to "image/jpeg", got["name"] to got["mime"])
    val copy = File(Uri.parse(got["uri"] as String).path!!)
    assertEquals("photo", copy.readText())
    // 200 s less the slack is 190 s, later than every row, so nothing is found.
    assertNull(host.call("whatsAppFindMedia", "image", 200_000.0))

    val other = File(app.cacheDir, "b.jpg").apply { writeText("b") }
    host.call("whatsAppSendFiles", null, "15551234567", listOf(got["uri"], Uri.fromFile(other).toString()), "image/jpeg", "look")
    val send = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_SEND_MULTIPLE to "com.whatsapp", send.action to send.`package`)
    val files = "content://expo.modules.pocketphone.pocketphone.files/cache"
    // Both files come back as content uris under the files provider's cache root; the copy sits in
    // wa_in.
    assertEquals(listOf("$files/wa_in/${copy.name}", "$files/b.jpg"),
      send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { "$it" })
    // The number becomes a WhatsApp jid; the text rides along as EXTRA_TEXT.
    assertEquals("15551234567@s.whatsapp.net" to "look", send.getStringExtra("jid") to send.getStringExtra(Intent.EXTRA_TEXT))
    assertEquals(2, send.clipData!!.itemCount)
    // The clip data and read grant let WhatsApp open both files.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Sending files arms the bridge again.
    assertEquals("com.whatsapp", WhatsAppBridge.armedPackage)
  }
}
