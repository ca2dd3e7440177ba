package expo.modules.hushinstall

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.util.Log
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.UUID

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// Native helpers: open an APK with the system installer, share a file, read
// this build's APK path and signing cert, derive a key with PBKDF2, and copy
// to / conditionally clear the clipboard. Focused text fields are kept out of
// the keyboard's personalized learning.
class HushInstallModule : Module() {

  // Marks every newly focused EditText as no-personalized-learning and
  // restarts input so the IME picks up the changed options.
  private var watched: WeakReference<ViewTreeObserver>? = null
  private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
    if (newFocus is EditText && (newFocus.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0) {
      newFocus.imeOptions = newFocus.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
      val imm = newFocus.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
      imm?.restartInput(newFocus)
    }
  }

  // Idempotent: register only if the current Activity's ViewTreeObserver
  // differs from the one already watched or that one is no longer alive.
  private fun watchFocus() {
    val activity = appContext.currentActivity ?: return
    // View tree observers must be touched on the UI thread.
    activity.runOnUiThread {
      val observer = activity.window.decorView.viewTreeObserver
      // Same live observer means the listener is already registered, so skip it to avoid adding it
      // twice.
      if (watched?.get() === observer && observer.isAlive) return@runOnUiThread
      observer.addOnGlobalFocusChangeListener(focusListener)
      // Weak, so a replaced Activity's observer is not kept alive by this module.
      watched = WeakReference(observer)
    }
  }

  // Label and time of the last clip written by copyText, used by clearClipboardIf.
  private var copiedLabel: String? = null
  private var copiedAt = 0L

  /**
   * Bytes print unsigned, so -1 becomes "ff"; a SHA-256 digest or 256-bit key gives 64 characters.
   */
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  override fun definition() = ModuleDefinition {
    Name("HushInstall")

    // Each Activity has its own decor view and observer, so re-check on every return to the
    // foreground.
    OnActivityEntersForeground { watchFocus() }

    // Open the APK with the system package installer (user-confirmed).
    // Returns whether the installer could be started.
    Function("install") { path: String ->
      val context = appContext.reactContext ?: return@Function false
      try {
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(Uri.parse(path), "application/vnd.android.package-archive")
          // The context is not an Activity, so a new task is required to start the installer.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        true
      } catch (e: Exception) {
        Log.w("HushInstall", "install failed", e)
        false
      }
    }

    // Android share sheet. Temp read grant so the target app can open the
    // content:// (FileProvider) URI.
    Function("share") { path: String, mimeType: String ->
      val context = appContext.reactContext ?: return@Function false
      try {
        val intent = Intent(Intent.ACTION_SEND).apply {
          type = mimeType
          putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, null)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
        true
      } catch (e: Exception) {
        Log.w("HushInstall", "share failed", e)
        false
      }
    }

    // Path of this app's installed base APK.
    Function("apkPath") { appContext.reactContext?.applicationInfo?.sourceDir }

    // Hex SHA-256 of this build's signing certificate.
    Function("signingSha256") {
      val context = appContext.reactContext ?: return@Function null
      try {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val signing = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo ?: return@Function null
          // With multiple signers the signing history is not used, so the contents signers are
          // read instead.
          if (signing.hasMultipleSigners()) signing.apkContentsSigners
          else signing.signingCertificateHistory
        } else {
          @Suppress("DEPRECATION")
          context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            .signatures
        }
        // The last entry is used (the newest cert in the signing history).
        val cert = signers?.lastOrNull() ?: return@Function null
        hex(MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()))
      } catch (e: Exception) {
        Log.w("HushInstall", "signing certificate not readable", e)
        null
      }
    }

    // PBKDF2-HMAC-SHA256, 256-bit output, salt given as hex; returns hex.
    AsyncFunction("pbkdf2") { password: String, saltHex: String, iterations: Int ->
      val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
      // PBEKeySpec rejects an empty salt or a non-positive iteration count by throwing.
      val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
      try {
        hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
      } finally {
        // Runs even if derivation throws, so the spec's copy of the password is always wiped.
        spec.clearPassword()
      }
    }

    // Copy text as a sensitive clip under a fresh random label; returns the
    // label, or null on failure.
    Function("copyText") { text: String ->
      val context = appContext.reactContext ?: return@Function null
      try {
        val label = "hush-${UUID.randomUUID()}"
        val clip = ClipData.newPlainText(label, text)
        clip.description.extras = PersistableBundle().apply {
          putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(clip)
        // Set only after setPrimaryClip succeeds, so a failed copy leaves the tracked label
        // unchanged.
        copiedLabel = label
        copiedAt = System.currentTimeMillis()
        label
      } catch (e: Exception) {
        Log.w("HushInstall", "copy failed", e)
        null
      }
    }

    // Purge ONLY if the clip is still the one WE wrote: its label matches, or
    // (API 26+) it was written within 3 s of our last copy with this label.
    // Returns whether the clipboard was cleared.
    Function("clearClipboardIf") { expectedLabel: String ->
      val context = appContext.reactContext ?: return@Function false
      try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val description = clipboard.primaryClipDescription
        val label = description?.label?.toString()
        // Treat the clip as ours only if the caller's label is the last one copyText wrote and the
        // clip's timestamp (API 26+) is within 3 s of that copy, e.g. copiedAt 10000 and timestamp
        // 12500 differ by 2500. This covers a clip whose label reads back as something else.
        val writtenRecently = expectedLabel == copiedLabel && description != null &&
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && kotlin.math.abs(description.timestamp - copiedAt) < 3000L
        // Clear when either the label matches or the clip was written recently; anything else is
        // left untouched.
        if (label != expectedLabel && !writtenRecently) {
          Log.i("HushInstall", "clipboard not ours (label ${label ?: "unreadable"})")
          false
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
          } else {
            // No clearPrimaryClip before API 28: overwrite with an empty clip.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
          }
          true
        }
      } catch (e: Exception) {
        Log.w("HushInstall", "clipboard not cleared", e)
        false
      }
    }
  }
}
