/*
 * Routes incoming FCM pushes by their "kind" data field. Call pushes go to IncomingCall, which
 * shows or cancels the call notification. "message" and "update" pushes become local notifications
 * built here, and any other kind falls through to Expo's handler. Both local notifications are
 * skipped while the app's process is in the foreground. Each posts under a fixed tag and id, so a
 * newer push replaces the older notification instead of adding another. ensureChannel creates a
 * notification channel once and reuses it after that.
 */
package expo.modules.hushcall

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * FCM service that handles Hush's own push kinds (calls, message counts,
 * update prompts) locally and hands everything else to Expo's service.
 */
class HushMessagingService : ExpoFirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    // A missing callId becomes empty, so a "call" push without one is dropped by the check below.
    val callId = data["callId"] ?: ""
    // Every kind we handle locally ends here. Anything else takes Expo's own path.
    when (data["kind"]) {
      "call_end" -> { IncomingCall.cancel(this); return }
      "call" -> {
        if (callId.isNotEmpty()) {
          IncomingCall.show(this, callId, data["video"] == "1")
        }
        return
      }
      // Count-only content-free wake push.
      "message" -> {
        // Worked values: "25" gives 25, "0" gives 1, "5000" gives 999, and a missing or
        // non-numeric count gives 1.
        val count = data["count"]?.toIntOrNull()?.coerceIn(1, 999) ?: 1
        showMessage(count); return
      }
      // Android self-update prompt carrying the newest available versionCode.
      "update" -> {
        // A missing or unparsable versionCode becomes 0, which showUpdate drops for any installed
        // build with a positive version code.
        showUpdate(data["versionCode"]?.toLongOrNull() ?: 0L); return
      }
    }
    // A missing kind also lands here.
    super.onMessageReceived(remoteMessage)
  }

  /**
   * Shows "N new messages" (a plural resource) with the count as the badge number;
   * suppressed while Hush is foregrounded.
   */
  private fun showMessage(count: Int) {
    // Returning before ensureChannel means a foreground push creates no channel either.
    if (inForeground()) return
    ensureChannel()
    // getIdentifier returns 0 when the app ships no such drawable, so the platform chat icon is
    // used instead.
    val smallIcon = resources
      .getIdentifier("notification_icon", "drawable", packageName)
      .let { if (it != 0) it else android.R.drawable.sym_action_chat }
    val launchIntent = packageManager
      .getLaunchIntentForPackage(packageName)
      ?.apply {
        // These flags bring an existing task to the front rather than stacking a new launcher
        // activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      }
    val contentIntent = launchIntent?.let {
      // Request code 10 differs from the update prompt's 11, so FLAG_UPDATE_CURRENT on one never
      // rewrites the other's PendingIntent.
      PendingIntent.getActivity(
        this, 10, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(smallIcon)
      .setColor(ACCENT)
      .setContentTitle("Hush")
      .setContentText(resources.getQuantityString(R.plurals.hush_new_messages, count, count))
      .setNumber(count)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
    // With no launchable activity, the notification is posted without a tap action.
    contentIntent?.let { notification.setContentIntent(it) }
    try {
      // Fixed TAG and ID: a count of 3 followed by a count of 5 leaves one notification reading 5.
      NotificationManagerCompat.from(this).notify(TAG, ID, notification.build())
    } catch (se: SecurityException) {
      Log.w("HushPush", "message notification not allowed", se)
    }
  }

  /**
   * Shows the update prompt when the broadcast version is newer than the
   * running build; dropped while Hush is foregrounded.
   */
  private fun showUpdate(downloadable: Long) {
    // If the app cannot read its own version, no prompt is shown.
    val current = try {
      PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    } catch (e: Exception) {
      Log.w("HushPush", "own version unknown", e)
      return
    }
    // With running version 41, a broadcast of 42 shows the prompt while 41 or lower is dropped; a
    // foreground app drops it either way.
    if (downloadable <= current || inForeground()) return
    // The update channel uses default importance, unlike the high-importance messages channel.
    ensureChannel(UPDATE_CHANNEL, R.string.hush_channel_updates, NotificationManager.IMPORTANCE_DEFAULT)
    val smallIcon = resources
      .getIdentifier("notification_icon", "drawable", packageName)
      .let { if (it != 0) it else android.R.drawable.stat_sys_download_done }
    val launchIntent = packageManager
      .getLaunchIntentForPackage(packageName)
      ?.apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      }
    val contentIntent = launchIntent?.let {
      PendingIntent.getActivity(
        this, 11, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    val notification = NotificationCompat.Builder(this, UPDATE_CHANNEL)
      .setSmallIcon(smallIcon)
      .setColor(ACCENT)
      .setContentTitle(getString(R.string.hush_update_title))
      .setContentText(getString(R.string.hush_update_text, downloadable))
      .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
      .setAutoCancel(true)
    contentIntent?.let { notification.setContentIntent(it) }
    try {
      // Identity is tag plus id, so id 1 here does not collide with the message notification's ID
      // 1 under a different tag.
      NotificationManagerCompat.from(this).notify(UPDATE_TAG, 1, notification.build())
    } catch (se: SecurityException) {
      Log.w("HushPush", "update notification not allowed", se)
    }
  }

  /**
   * getMyMemoryState fills in this process's importance; any level other than
   * IMPORTANCE_FOREGROUND, such as merely visible, counts as background.
   */
  private fun inForeground(): Boolean {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /**
   * The defaults describe the messages channel. Because the method returns once the channel
   * exists, the name and importance only apply when the channel is first created.
   */
  private fun ensureChannel(
    id: String = CHANNEL,
    name: Int = R.string.hush_channel_messages,
    importance: Int = NotificationManager.IMPORTANCE_HIGH
  ) {
    // Before Android O there are no channels to create.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java) ?: return
    if (nm.getNotificationChannel(id) != null) return
    nm.createNotificationChannel(NotificationChannel(id, getString(name), importance))
  }

  companion object {
    private const val CHANNEL = "messages"
    private const val ID = 1
    private const val TAG = "hush-message"
    /**
     * The hex literal exceeds Int range and so is a Long; toInt keeps the same 32 bits as an ARGB
     * colour int.
     */
    private const val ACCENT = 0xFF9184D9.toInt()
    private const val UPDATE_CHANNEL = "updates"
    private const val UPDATE_TAG = "hush-update"
  }
}
