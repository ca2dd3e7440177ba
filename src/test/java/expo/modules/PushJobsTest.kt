/*
 * Checks HushMessagingService through host.push. Pushes show notifications only while the app is
 * in the background, so most tests call background first. Message and update notifications are
 * told apart by their tags.
 */
package expo.modules

import android.app.Notification
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
  private val host = Host()

  private fun shown(tag: String) = host.notifications.activeNotifications.filter { it.tag == tag }

  /**
   * single() fails unless exactly one notification has the tag.
   */
  private fun text(tag: String) = shown(tag).single().notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  @Test
  fun messageCountShowsOneNotificationInTheBackground() {
    host.background()
    host.push(mapOf("kind" to "message", "count" to "3"))
    val message = shown("hush-message").single().notification
    assertEquals("3 new messages", text("hush-message"))
    assertEquals(3, message.number)
    assertEquals("messages", message.channelId)
    // A later count replaces the shown notification rather than adding a second one.
    host.push(mapOf("kind" to "message", "count" to "7"))
    assertEquals("7 new messages", text("hush-message"))
  }

  @Test
  fun messageCountIsClampedAndDefaultsToOne() {
    host.background()
    // Zero, missing and non-numeric counts all show 1, and 5000 is clamped to 999.
    for ((count, text) in listOf("0" to "1 new message", null to "1 new message", "x" to "1 new message", "5000" to "999 new messages")) {
      host.push(listOfNotNull("kind" to "message", count?.let { "count" to it }).toMap())
      assertEquals(text, text("hush-message"))
    }
  }

  @Test
  fun nothingShowsInTheForeground() {
    host.push(mapOf("kind" to "message", "count" to "3"))
    host.push(mapOf("kind" to "update", "versionCode" to "43"))
    assertEquals(0, host.notifications.activeNotifications.size)
    // In the foreground, not even the messages channel is created.
    assertNull(host.notifications.getNotificationChannel("messages"))
  }

  @Test
  fun updatePromptShowsOnlyNewerVersions() {
    shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).longVersionCode = 42
    host.background()
    // Equal, older, non-numeric and missing versions, measured against the installed 42, show
    // nothing.
    for (versionCode in listOf("42", "41", "x", null)) {
      host.push(listOfNotNull("kind" to "update", versionCode?.let { "versionCode" to it }).toMap())
    }
    assertEquals(0, host.notifications.activeNotifications.size)
    host.push(mapOf("kind" to "update", "versionCode" to "43"))
    // 44 replaces 43 under the same tag.
    host.push(mapOf("kind" to "update", "versionCode" to "44"))
    assertEquals("Version 44 is ready to install", text("hush-update"))
  }

  @Test
  fun otherKindsGoOnToExpo() {
    // Other kinds and pushes without a kind go on to Expo's service, whose stub logs them under
    // ExpoMessaging; nothing is shown.
    host.push(mapOf("kind" to "chat", "title" to "x"))
    host.push(mapOf("title" to "y"))
    val handedOn = ShadowLog.getLogsForTag("ExpoMessaging").map { it.msg }
    assertEquals(listOf("handed on: {title=x, kind=chat}", "handed on: {title=y}"), handedOn)
    assertTrue(host.notifications.activeNotifications.isEmpty())
  }
}
