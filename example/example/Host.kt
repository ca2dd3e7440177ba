/*
 * Runs HushCallModule and HushInstallModule inside a Robolectric app and plays every part around
 * them. Construction registers HostActivity as the launcher, routes its new intents to each module
 * definition and launches it, so every module has an AppContext before any call. Each call, push
 * or tap ends in settle(), which idles the main looper and then plays out the activities and
 * services Android would have started. The events, started and changes lists are only appended to
 * here and are read and cleared by callers, while callService and servicesSeen track the single
 * CallService and how far the record of started services has been handled.
 */
package example

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process

import com.google.firebase.messaging.RemoteMessage

import expo.modules.hushcall.CallService
import expo.modules.hushcall.HushCallModule
import expo.modules.hushcall.HushMessagingService
import expo.modules.hushinstall.HushInstallModule
import expo.modules.kotlin.modules.AppContext

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The host app's launcher activity: hands its new intents on to the modules, as Expo's does. */
class HostActivity : Activity() {
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    newIntentHandler(intent)
  }

  /**
   * Static, so every HostActivity instance forwards to whichever handler the latest Host
   * installed; the default drops intents.
   */
  companion object {
    var newIntentHandler: (Intent) -> Unit = {}
  }
}

/**
 * Does the hosts' part under Robolectric: the app (launcher activity, foreground and background),
 * JS (calls module functions by name, receives events), FCM (hands pushes to HushMessagingService)
 * and the part of Android that Robolectric leaves out (starting and stopping started services).
 */
class Host {
  val app = RuntimeEnvironment.getApplication()
  private val modules = listOf(HushCallModule(), HushInstallModule())
  /**
   * Built once and keyed by each definition's Name, which the text before the dot in call must
   * match, as HushCall in "HushCall.start".
   */
  private val definitions = modules.map { it.definition() }.associateBy { it.name }
  /**
   * Each entry is the event name followed by its body map as text, for example "onCallAction
   * {callId=c1, action=answer}".
   */
  val events = ArrayList<String>()
  val started = ArrayList<Intent>()
  lateinit var activity: ActivityController<HostActivity>
  var callService: ServiceController<CallService>? = null
  /**
   * How many entries of the shadow's started-service record settle has already handled; that
   * record keeps every start, so without this index a later settle would start CallService again
   * for old intents.
   */
  private var servicesSeen = 0
  /** Services started and stopped, for the example to print. */
  val changes = ArrayList<String>()
  val notifications: NotificationManager = app.getSystemService(NotificationManager::class.java)!!

  init {
    // The launcher and its MAIN/LAUNCHER filter must be registered before launch below asks for
    // the launch intent, which would otherwise be null and fail the !!.
    val launcher = ComponentName(app, HostActivity::class.java)
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    // The app asks for these before a call.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    // Set before the first launch so that even the first activity's new intents reach both
    // modules.
    HostActivity.newIntentHandler = { intent -> definitions.values.forEach { it.newIntent(intent) } }
    launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
  }

  /** Starts the activity anew with [intent] as its own and brings it to the foreground. */
  fun launch(intent: Intent) {
    activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup()
    // Every launch gives each module a fresh AppContext naming the new activity, and events it
    // sends land in events.
    modules.forEach { module ->
      module.appContext = AppContext(app, activity.get()) { name, body -> events += "$name $body" }
    }
    enterForeground()
  }

  fun background() {
    // Modules get no callback on backgrounding; they can only notice it through the process
    // importance set next, which ActivityManager then reports as cached.
    activity.pause().stop()
    importance(RunningAppProcessInfo.IMPORTANCE_CACHED)
  }

  fun foreground() {
    activity.restart().resume()
    enterForeground()
  }

  private fun enterForeground() {
    // Importance is set first so that the foreground callbacks already find the process reported
    // as foreground.
    importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    definitions.values.forEach { it.enterForeground() }
  }

  private fun importance(value: Int) {
    val info = RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = value }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
  }

  /** JS: `HushCall.start` and the like, with arguments as JS (or their text) gives them. */
  fun call(function: String, vararg args: Any?): Any? {
    // Splits at the first dot only: "HushCall.start" gives module HushCall and function start. A
    // name without a dot throws when destructured, and an unknown module makes getValue throw.
    val (module, name) = function.split('.', limit = 2)
    // settle runs only after a call that returns; a call that throws leaves what it started for
    // the next settle.
    return definitions.getValue(module).call(name, *args).also { settle() }
  }

  /** FCM: hands a push with [data] to the messaging service. */
  fun push(data: Map<String, String>) {
    val service = Robolectric.buildService(HushMessagingService::class.java).create()
    service.get().onMessageReceived(RemoteMessage.Builder("hush@fcm.googleapis.com").setData(data).build())
    service.destroy()
    settle()
  }

  /** IncomingCall's ringing notification, if it shows. */
  fun ringing(): Notification? = notifications.activeNotifications.find { it.id == 4712 }?.notification

  /**
   * The system's tap on the ringing notification's [button] (open, answer or decline): an activity
   * intent reaches the running activity as a new intent, or, when the app is not [running], starts
   * it anew as its own.
   */
  fun tap(button: String, running: Boolean = true) {
    val notification = ringing() ?: return
    val pending = when (button) {
      "open" -> notification.contentIntent
      "answer" -> notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)
      else -> notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)
    }
    // With no pending intent the tap ends here, without settling.
    pending?.send() ?: return
    // Runs what send posted, such as the decline broadcast reaching CallActionReceiver, before
    // looking for a started activity.
    shadowOf(Looper.getMainLooper()).idle()
    // Taken from the shadow here, before settle, which would otherwise move it into started. A tap
    // that starts no activity, as decline does, only settles.
    val intent = shadowOf(app).nextStartedActivity ?: return settle()
    // Warm: the running activity's onNewIntent hands the intent to the modules. Cold: a new
    // activity is built with it as its launch intent.
    if (running) activity.newIntent(intent) else launch(intent)
    settle()
  }

  /**
   * Android: records started activities, starts CallService (always by startForegroundService at
   * this SDK) and stops it as asked or by itself.
   */
  fun settle() {
    // Idles first so that work posted by the call has run before the shadow's records are read.
    shadowOf(Looper.getMainLooper()).idle()
    val shadow = shadowOf(app)
    // Each nextStartedActivity call removes one entry, so every started activity lands in started
    // exactly once.
    generateSequence { shadow.nextStartedActivity }.forEach { started += it }
    val services = shadow.allStartedServices
    // Only intents past servicesSeen count, and only those for CallService; with three starts
    // recorded and servicesSeen at 2, just the third is handled.
    services.drop(servicesSeen).filter { it.component?.className == CallService::class.java.name }.forEach {
      // A running CallService is reused, so a second start reaches the same instance as another
      // onStartCommand; a new one is created only when none runs.
      val service = callService ?: Robolectric.buildService(CallService::class.java, it).create()
      callService = service.withIntent(it).startCommand(0, services.size)
      changes += "service started: CallService"
      val foreground = shadowOf(service.get()).lastForegroundNotification != null
      // A service that called stopSelf while starting, as CallService does without RECORD_AUDIO,
      // is destroyed at once.
      if (shadowOf(service.get()).isStoppedBySelf) stopCallService()
      // Android crashes the app when a service started by startForegroundService does not call
      // startForeground, even if it stops first.
      check(foreground) { "Context.startForegroundService() did not then call Service.startForeground()" }
    }
    servicesSeen = services.size
    // Each stopService for CallService destroys the controller; a stop while none runs changes
    // nothing.
    generateSequence { shadow.nextStoppedService }
      .filter { it.component?.className == CallService::class.java.name }
      .forEach { stopCallService() }
  }

  private fun stopCallService() {
    // Returns without recording a change when no CallService runs.
    callService?.destroy() ?: return
    callService = null
    changes += "service stopped: CallService"
  }
}
