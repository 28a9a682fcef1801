/*
 * Checks under Robolectric that AlwaysOnService runs in the foreground with PocketPresence's note,
 * that a start with ACTION_STOP takes it out of the foreground and stops it, and that
 * ACTION_END_CALL hangs up the call held in CallRegistry.
 */
package expo.modules.pocketphone

import android.app.Notification
import android.content.Intent
import android.telecom.Call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlwaysOnServiceTest {
  /**
   * JUnit builds a fresh test instance for each test, so each test gets its own active call and
   * its own record of what telecom was asked.
   */
  private val fake = FakeCall(Call.STATE_ACTIVE)

  @After
  fun tearDown() {
    CallRegistry.remove(fake.call)
    // Static state outlives the test; a stale flag would let PocketPresence.refresh post in others.
    AlwaysOnService.running = false
  }

  @Test
  fun postsThePresenceNoteUntilTurnedOff() {
    val controller = Robolectric.buildService(AlwaysOnService::class.java).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertTrue(AlwaysOnService.running)
    assertEquals(PocketPresence.NOTIFICATION_ID, service.lastForegroundNotificationId)
    assertEquals(PocketPresence.CHANNEL, service.lastForegroundNotification.channelId)
    // The stop reaches the same running service as a second start command with a new start id.
    controller.withIntent(Intent(AlwaysOnService.ACTION_STOP)).startCommand(0, 2)
    assertTrue(service.isForegroundStopped)
    assertTrue(service.isStoppedBySelf)
    assertFalse(AlwaysOnService.running)
  }

  @Test
  fun endCallActionHangsUpTheActiveCall() {
    CallRegistry.add(fake.call)
    val controller = Robolectric.buildService(AlwaysOnService::class.java)
      .withIntent(Intent(PocketPresence.ACTION_END_CALL)).create().startCommand(0, 1)
    assertEquals(listOf("disconnectCall"), fake.asked)
    val note = shadowOf(controller.get()).lastForegroundNotification
    // The fake call carries no number, so the title shows Unknown where ModuleJobsTest's call
    // shows its digits.
    assertEquals("On a call · Unknown", note.extras.getString(Notification.EXTRA_TITLE))
  }
}
