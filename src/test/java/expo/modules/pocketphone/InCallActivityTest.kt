/*
 * Drives InCallActivity against a ringing FakeCall in CallRegistry: the Answer button must ask
 * telecom to answer, then hide once the call turns active, and the screen must close once the call
 * is disconnected.
 */
package expo.modules.pocketphone

import android.telecom.Call
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InCallActivityTest {
  private val fake = FakeCall(Call.STATE_RINGING)

  /**
   * CallRegistry is shared static state, so the call is taken out again or later tests would find
   * it.
   */
  @After
  fun tearDown() = CallRegistry.remove(fake.call)

  @Test
  fun answersARingingCallAndClosesWhenItEnds() {
    CallRegistry.add(fake.call)
    val activity = Robolectric.buildActivity(InCallActivity::class.java).setup().get()
    // single() fails the test if no view, or more than one, shows the text Answer.
    val answer = ArrayList<View>().also {
      activity.window.decorView.findViewsWithText(it, "Answer", View.FIND_VIEWS_WITH_TEXT)
    }.single()
    assertEquals(View.VISIBLE, answer.visibility)
    answer.performClick()
    assertEquals(listOf("answerCall"), fake.asked)
    // Telecom reports the call active, then ended; the screen follows through the call's callback.
    shadowOf(fake.call).setState(Call.STATE_ACTIVE)
    shadowOf(fake.call).triggerStateChanged(Call.STATE_ACTIVE)
    assertEquals(View.GONE, answer.visibility)
    shadowOf(fake.call).setState(Call.STATE_DISCONNECTED)
    shadowOf(fake.call).triggerStateChanged(Call.STATE_DISCONNECTED)
    assertTrue(activity.isFinishing)
  }
}
