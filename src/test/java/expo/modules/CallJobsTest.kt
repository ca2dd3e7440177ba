package expo.modules

import android.app.Notification
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
  private val host = Host()

  @Test
  fun callPushShowsTheRingingNotification() {
    host.push(mapOf("kind" to "call", "callId" to "c1"))
    assertEquals("Incoming call", host.ringing()!!.extras.getString(Notification.EXTRA_TEXT))
  }
}
