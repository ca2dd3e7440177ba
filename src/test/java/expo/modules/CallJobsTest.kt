/*
 * Checks HushCallModule through a fresh Host per test, started in the foreground with microphone
 * and camera granted. Module functions go through host.call and pushes through host.push, and both
 * settle, so CallService starts, stops and notifications can be asserted right after. The ongoing
 * and ringing notifications are found by their ids.
 */
package expo.modules

import android.Manifest
import android.app.INotificationManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.provider.Settings
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
  private val host = Host()

  /**
   * A missing notification gives the text "null", because toString is called on the null result.
   */
  private fun text(notification: Notification?) = notification?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

  private fun ongoing() = host.notifications.activeNotifications.find { it.id == 4711 }?.notification

  private fun call(callId: String) = host.push(mapOf("kind" to "call", "callId" to callId))

  @Test
  fun startRunsTheCallServiceInTheForegroundUntilStop() {
    assertEquals(true, host.call("HushCall.start", true))
    val service = host.callService!!.get()
    // A video call claims both the microphone and camera service types.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
    assertEquals("Video call in progress", text(ongoing()))
    assertEquals(true, host.call("HushCall.stop"))
    // stop reaches settle's stopped-service path, which destroys the controller and clears
    // callService.
    assertNull(host.callService)
    assertNull(ongoing())
  }

  @Test
  fun voiceCallsClaimTheMicrophoneOnlyAndNoPermissionStopsTheService() {
    host.call("HushCall.start", false)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, host.callService!!.get().foregroundServiceType)
    assertEquals("Call in progress", text(ongoing()))
    host.call("HushCall.stop")

    shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    // With RECORD_AUDIO denied, the service stops itself while starting; since settle does not
    // fail, it must also have called startForeground first.
    host.call("HushCall.start", false)
    assertNull(host.callService)
    assertNull(ongoing())
  }

  @Test
  fun callPushShowsTheRingingNotificationUntilItEnds() {
    call("c1")
    val ringing = host.ringing()!!
    assertEquals("incoming-call", ringing.channelId)
    assertEquals(Notification.CATEGORY_CALL, ringing.category)
    assertEquals("Incoming call", text(ringing))
    assertEquals(listOf("Decline", "Answer"), ringing.actions.map { it.title.toString() })
    // call_end clears the ringing without needing the call id.
    host.push(mapOf("kind" to "call_end"))
    assertNull(host.ringing())

    host.push(mapOf("kind" to "call", "callId" to "c2", "video" to "1"))
    assertEquals("Incoming video call", text(host.ringing()))
    assertEquals(true, host.call("HushCall.cancelIncoming"))
    assertNull(host.ringing())

    // A call push without a callId shows nothing.
    host.push(mapOf("kind" to "call"))
    assertNull(host.ringing())
  }

  @Test
  fun answerAndOpenReachJsWarmAndCold() {
    call("c1")
    host.tap("answer")
    // A warm tap reaches JS as an onCallAction event carrying the call id and the action.
    assertEquals(listOf("onCallAction {callId=c1, action=answer}"), host.events)
    call("c2")
    host.tap("open")
    assertEquals("onCallAction {callId=c2, action=open}", host.events.last())

    call("c3")
    // A cold start sends no event; the action waits for takeCallAction, which returns it once and
    // then null.
    host.tap("answer", running = false)
    assertEquals(mapOf("callId" to "c3", "action" to "answer"), host.call("HushCall.takeCallAction"))
    assertNull(host.call("HushCall.takeCallAction"))
  }

  @Test
  fun aReusedStaleOrMissingNonceYieldsNothing() {
    call("c1")
    // A copy of c1's open intent, taken before any tap.
    val stale = Intent(shadowOf(host.ringing()!!.contentIntent).savedIntent)
    host.tap("answer")
    host.tap("answer")
    call("c2")
    host.activity.newIntent(stale)
    host.activity.newIntent(Intent().putExtra("hush_call_id", "c2").putExtra("hush_call_action", "answer"))
    // Only the first answer counts: the repeated tap, the stale copy delivered after c2 rings, and
    // a hand-built intent with the call extras but no nonce all send no event.
    assertEquals(listOf("onCallAction {callId=c1, action=answer}"), host.events)
  }

  @Test
  fun declineIsRememberedOnceAndStopsTheRinging() {
    call("c1")
    host.tap("decline")
    assertNull(host.ringing())
    // The decline goes through CallActionReceiver, and takeDeclined returns the id only once.
    assertEquals("c1", host.call("HushCall.takeDeclined"))
    assertNull(host.call("HushCall.takeDeclined"))
  }

  @Test
  fun lockScreen() {
    val keyguard = shadowOf(host.app.getSystemService(KeyguardManager::class.java))
    keyguard.setKeyguardLocked(true)
    assertEquals(true, host.call("HushCall.isDeviceLocked"))
    keyguard.setKeyguardLocked(false)
    assertEquals(false, host.call("HushCall.isDeviceLocked"))

    val activity = shadowOf(host.activity.get())
    assertEquals(true, host.call("HushCall.showOverLock", true))
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)
    host.call("HushCall.showOverLock", false)
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
  }

  /** The system's answer to canUseFullScreenIntent, which Robolectric leaves at false. */
  private fun allowFullScreen(allowed: Boolean) {
    // Replaces NotificationManager's static binder sService with a proxy that answers
    // canUseFullScreenIntent itself and forwards every other method to the real service; args is
    // null for methods without parameters, hence orEmpty.
    val service = ReflectionHelpers.callStaticMethod<INotificationManager>(NotificationManager::class.java, "getService")
    val answering = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, method, args ->
      if (method.name == "canUseFullScreenIntent") allowed else method.invoke(service, *args.orEmpty())
    }
    ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", answering)
  }

  @Test
  fun fullScreenAccess() {
    allowFullScreen(true)
    assertEquals(true, host.call("HushCall.canFullScreen"))
    allowFullScreen(false)
    assertEquals(false, host.call("HushCall.canFullScreen"))

    assertEquals(true, host.call("HushCall.openFullScreenSettings"))
    // settle records the settings screen as the only started activity, pointed at the app's
    // package URI.
    val settings = host.started.single()
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    assertEquals("package:expo.modules.hushcall", settings.dataString)
  }
}
