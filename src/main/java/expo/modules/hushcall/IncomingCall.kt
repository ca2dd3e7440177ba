/*
 * Posts, cancels and tracks the single incoming-call notification, and keeps the per-call state
 * that other parts of the app read back. show stores a fresh random nonce in private preferences
 * and puts it in both the open and answer launch intents. checkNonce accepts that nonce once and
 * then clears it, so only the newest call's actions pass, and only once. Decline is sent as a
 * broadcast to CallActionReceiver. rememberDeclined and takeDeclined keep one declined call id
 * that is cleared on read, and canFullScreen reports whether full-screen display is allowed.
 */
package expo.modules.hushcall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

import java.security.SecureRandom

/** Shared plumbing between our FCM service and CallActionReceiver. */
object IncomingCall {
  private const val CHANNEL = "incoming-call"
  /**
   * These extra keys are public so code that reads the launch intents can use the same names.
   */
  const val EXTRA_CALL_ID = "hush_call_id"
  const val EXTRA_ACTION = "hush_call_action"
  const val EXTRA_NONCE = "hush_call_nonce"
  private const val PREFS = "hush_call"
  /**
   * A single fixed id means a new call replaces any earlier one, and cancel needs no call id.
   */
  private const val NOTIFICATION_ID = 4712
  private const val TIMEOUT_MS = 40_000L

  /**
   * Full-screen incoming-call notification (CallStyle) on a ringtone channel,
   * auto-cancelled after [TIMEOUT_MS].
   */
  fun show(context: Context, callId: String, video: Boolean) {
    ensureChannel(context)
    val smallIcon =
      context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
        .let { if (it != 0) it else android.R.drawable.sym_call_incoming }

    // 16 random bytes encode to a 24-character Base64 string with no line breaks.
    val nonceBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP)
    // Single-slot, overwrite-on-incoming: only the most recent call is answerable.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString("nonce", nonce).apply()

    // Request codes 1 and 2 keep open and answer as separate PendingIntents. Both target the same
    // launch intent, so sharing a code would let FLAG_UPDATE_CURRENT overwrite one action extra
    // with the other.
    val openIntent = launch(context, callId, "open", nonce, 1) ?: return
    val answerIntent = launch(context, callId, "answer", nonce, 2) ?: return
    // Decline is a broadcast to CallActionReceiver carrying only the call id, under request code
    // 3.
    val declineIntent = PendingIntent.getBroadcast(
      context, 3, Intent(context, CallActionReceiver::class.java).putExtra(EXTRA_CALL_ID, callId),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // The Person's name is a localized voice or video label, not the caller's identity.
    val caller = Person.Builder()
      .setName(context.getString(if (video) R.string.hush_call_caller_video else R.string.hush_call_caller_voice))
      .setImportant(true)
      .build()

    // setTimeoutAfter removes the notification after 40 s, and the full-screen intent reuses
    // openIntent.
    val notification = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(smallIcon)
      .setContentTitle("Hush")
      .setContentText(context.getString(if (video) R.string.hush_call_incoming_video else R.string.hush_call_incoming))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(true)
      .setTimeoutAfter(TIMEOUT_MS)
      .setContentIntent(openIntent)
      .setFullScreenIntent(openIntent, true)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent))
      .build()
    // Insistent: the alert sound repeats until the notification goes away.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    try {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    } catch (se: SecurityException) {
      // POST_NOTIFICATIONS missing: the call simply never shows as incoming.
      Log.w("HushCall", "incoming call notification not allowed", se)
    }
  }

  fun cancel(context: Context) {
    // Cancelling by the fixed id does nothing if no call notification is showing.
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
  }

  /**
   * Consume-on-read: true only if [nonce] is the current unconsumed one,
   * and never again.
   */
  fun checkNonce(context: Context, nonce: String?): Boolean {
    // Trace: show stores "X"; checkNonce("X") returns true and removes it, so a repeat returns
    // false. A null nonce, or a nonce from an older call overwritten by a newer show, also returns
    // false.
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val expected = prefs.getString("nonce", null) ?: return false
    if (nonce != expected) return false
    // apply writes to disk asynchronously, but the in-memory preferences update at once, so a
    // second check in this process already fails.
    prefs.edit().remove("nonce").apply()
    return true
  }

  fun rememberDeclined(context: Context, callId: String) {
    // Single slot: a second decline overwrites the first id.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString("declined", callId).apply()
  }

  fun takeDeclined(context: Context): String? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The read is followed by a removal, so a second takeDeclined returns null until another
    // decline is stored.
    val value = prefs.getString("declined", null)
    prefs.edit().remove("declined").apply()
    return value
  }

  /**
   * Android 14+ gates USE_FULL_SCREEN_INTENT behind a revocable special
   * access; without it the incoming call is a heads-up instead of full-screen.
   */
  fun canFullScreen(context: Context): Boolean {
    // Below Android 14 there is no such gate, so full-screen display is assumed allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    // Without a NotificationManager, full-screen display is reported as not allowed.
    val nm = context.getSystemService(NotificationManager::class.java) ?: return false
    return nm.canUseFullScreenIntent()
  }

  /**
   * Returns null when the package has no launchable activity, and show then posts nothing.
   */
  private fun launch(context: Context, callId: String, action: String, nonce: String, requestCode: Int): PendingIntent? {
    val launchIntent = context.packageManager
      .getLaunchIntentForPackage(context.packageName)
      ?: return null
    // Each call gets a fresh intent from getLaunchIntentForPackage, so these extras do not leak
    // between the open and answer intents.
    launchIntent.apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      putExtra(EXTRA_CALL_ID, callId)
      putExtra(EXTRA_ACTION, action)
      putExtra(EXTRA_NONCE, nonce)
    }
    return PendingIntent.getActivity(
      context, requestCode, launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    val name = context.getString(R.string.hush_call_channel_incoming)
    if (nm.getNotificationChannel(CHANNEL) != null) {
      // Existing channel: re-registering only refreshes its name.
      nm.createNotificationChannel(NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_HIGH))
      return
    }
    // Sound, vibration and lockscreen visibility are set only when the channel is first created;
    // an existing channel keeps the settings it already has.
    val channel = NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_HIGH).apply {
      // Ringtone sound plus vibration for the call alert.
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      )
      enableVibration(true)
      // Vibration timings in ms: wait 0, buzz 800, pause 600, buzz 800, pause 600.
      vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    nm.createNotificationChannel(channel)
  }
}
