package expo.modules.hushcall

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class HushCallModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("HushCall")
    Events("onCallAction")

    Function("start") { video: Boolean ->
      val ctx = appContext.reactContext ?: return@Function false
      try {
        Intent(ctx, CallService::class.java)
          .putExtra(CallService.EXTRA_VIDEO, video)
          .also {
            // From Android O a service started while the app may be in the background must use
            // startForegroundService, and CallService then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(it)
            else ctx.startService(it)
          }
        true
      } catch (e: Exception) {
        Log.w("HushCall", "start failed", e)
        false
      }
    }

    Function("stop") {
      val ctx = appContext.reactContext ?: return@Function false
      ctx.stopService(Intent(ctx, CallService::class.java))
    }

    // Reads and clears a call action left in the current activity's intent.
    Function("takeCallAction") { ->
      appContext.currentActivity?.let { takeAction(it, it.intent) }
    }

    // Whether the device is currently locked (keyguard shown).
    Function("isDeviceLocked") {
      val ctx = appContext.reactContext ?: return@Function false
      val km = ctx.getSystemService(KeyguardManager::class.java)
      // If KeyguardManager is unavailable, the device is reported as unlocked.
      km?.isKeyguardLocked ?: false
    }

    // Returns the pending decline recorded by IncomingCall, if any.
    Function("takeDeclined") {
      val ctx = appContext.reactContext ?: return@Function null
      IncomingCall.takeDeclined(ctx)
    }

    // Lets the current activity show over the lockscreen and turn the screen on, or undoes it.
    Function("showOverLock") { on: Boolean ->
      val activity = appContext.currentActivity ?: return@Function false
      // Window changes must run on the UI thread, so this returns true before the change is
      // actually applied.
      activity.runOnUiThread { setOverLock(activity, on) }
      true
    }

    // Cancels the incoming call.
    Function("cancelIncoming") {
      val ctx = appContext.reactContext ?: return@Function false
      IncomingCall.cancel(ctx)
      true
    }

    // Android 14+ gates the full-screen incoming call behind this special app access.
    Function("canFullScreen") {
      // Without a context this reports true, so callers will not prompt for the setting.
      val ctx = appContext.reactContext ?: return@Function true
      IncomingCall.canFullScreen(ctx)
    }

    // Opens the full-screen intent settings on Android 14+, the app details screen otherwise.
    Function("openFullScreenSettings") {
      val ctx = appContext.reactContext ?: return@Function false
      try {
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
        } else {
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        }
        ctx.startActivity(
          Intent(action, Uri.parse("package:" + ctx.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
      } catch (e: Exception) {
        Log.w("HushCall", "could not open full-screen settings", e)
        false
      }
    }

    // Warm-start path: a tap delivered as a new intent while the activity is running.
    OnNewIntent { intent ->
      val ctx = appContext.reactContext ?: return@OnNewIntent
      // Only actions that pass the nonce check reach JavaScript; invalid ones yield null and send
      // no event.
      takeAction(ctx, intent)?.let { sendEvent("onCallAction", it) }
    }
  }

  /**
   * Extract and clear a call action from [intent], returning the event payload.
   * The extras are removed before the nonce is checked; actions without a valid
   * nonce are ignored.
   */
  private fun takeAction(context: Context, intent: Intent?): Map<String, String>? {
    if (intent == null) return null
    val callId = intent.getStringExtra(IncomingCall.EXTRA_CALL_ID) ?: return null
    // A call id with no action is reported as "open".
    val action = intent.getStringExtra(IncomingCall.EXTRA_ACTION) ?: "open"
    val nonce = intent.getStringExtra(IncomingCall.EXTRA_NONCE)
    // The extras are cleared before the nonce check, so a rejected action is also consumed and a
    // later takeCallAction on the same intent cannot return it.
    intent.removeExtra(IncomingCall.EXTRA_CALL_ID)
    intent.removeExtra(IncomingCall.EXTRA_ACTION)
    intent.removeExtra(IncomingCall.EXTRA_NONCE)
    if (!IncomingCall.checkNonce(context, nonce)) {
      Log.w("HushCall", "ignored call action without valid nonce")
      return null
    }
    return mapOf("callId" to callId, "action" to action)
  }

  private fun setOverLock(activity: Activity, on: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(on)
      activity.setTurnScreenOn(on)
    } else {
      @Suppress("DEPRECATION")
      activity.window.apply {
        if (on) addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        else clearFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
      }
    }
  }
}
