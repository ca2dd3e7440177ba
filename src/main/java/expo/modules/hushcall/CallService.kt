/*
 * Runs a foreground service for the length of a call. onStartCommand reads the video flag from the
 * start intent, builds an ongoing call notification, and promotes the service to the foreground
 * with whichever microphone and camera types the granted permissions allow. On API 26 and newer,
 * the notification channel is created before the builder that names it. Any failure along this
 * path is logged, and the service stops itself.
 */
package expo.modules.hushcall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that shows an ongoing-call notification and runs with the
 * microphone (and, for video calls, camera) foreground service types.
 */
class CallService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra yields false, because comparing with true turns a null result
        // into false.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        try {
            startForegroundCompat(buildNotification(video), video)
        } catch (error: Exception) {
            Log.w(TAG, "could not start call service", error)
            stopSelf()
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY
    }

    /** Binding is not supported. */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(video: Boolean): Notification {
        // This is null when the package has no launch activity, and then the notification gets no
        // tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = open?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated starts reuse one
            // PendingIntent and refresh its intent.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Returns 0 when no drawable has that name, and the next line then falls back to a
        // platform icon.
        val iconId = resources.getIdentifier("notification_icon", "drawable", packageName)
        val smallIcon = iconId.takeIf { it != 0 } ?: android.R.drawable.sym_call_outgoing
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ensureChannel()
                Notification.Builder(this, CHANNEL)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(this)
            }
        return builder
            .setContentTitle("Hush")
            .setContentText(getString(if (video) R.string.hush_call_video_in_progress else R.string.hush_call_in_progress))
            .setSmallIcon(smallIcon)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .apply { pending?.let { setContentIntent(it) } }
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.hush_call_channel_ongoing), NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun startForegroundCompat(notification: Notification, video: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Example: audio granted, video true, camera denied gives type equal to MICROPHONE
            // alone.
            var type = 0
            if (granted(android.Manifest.permission.RECORD_AUDIO)) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            if (video && granted(android.Manifest.permission.CAMERA)) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            // startForegroundService demands a startForeground call even from a service that then
            // stops. With neither permission granted there is no valid type, so the throw after it
            // (or newer Android's own throw for no type) sends control to the catch in
            // onStartCommand, which stops the service.
            startForeground(NOTIFICATION_ID, notification, type)
            if (type == 0) throw IllegalStateException("no microphone/camera permission")
        } else {
            // Below API 30 the overload without a type is used, and no permissions are checked.
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun granted(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "HushCall"
        private const val CHANNEL = "ongoing-call"
        /**
         * A fixed id means each restart replaces the same notification instead of adding one.
         */
        private const val NOTIFICATION_ID = 4711
        /**
         * Public so callers can set the video flag on the start intent.
         */
        const val EXTRA_VIDEO = "video"
    }
}
