/*
 * Checks HushInstallModule through a fresh Host per test: the intents it starts, which settle
 * records in host.started, what it reads from the package manager, its key derivation, its
 * clipboard handling and its keyboard flags. Package info and clipboard timestamps are edited
 * through Robolectric to set up each case.
 */
package expo.modules

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class InstallJobsTest {
  private val host = Host()
  private val clipboard = host.app.getSystemService(ClipboardManager::class.java)!!

  @Test
  fun installOpensTheApkWithThePackageInstaller() {
    assertEquals(true, host.call("HushInstall.install", "content://x/app.apk"))
    val intent = host.started.single()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse("content://x/app.apk"), intent.data)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // This is exact equality, so no flag beyond new task and the read grant may be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
  }

  @Test
  fun shareOpensTheShareSheetWithAReadGrant() {
    assertEquals(true, host.call("HushInstall.share", "content://x/a.png", "image/png"))
    val chooser = host.started.single()
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("image/png", send.type)
    assertEquals(Uri.parse("content://x/a.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun apkPathAndSigningCertificate() {
    assertEquals(host.app.applicationInfo.sourceDir, host.call("HushInstall.apkPath"))
    // Robolectric's package info starts without signing info, so there is no digest to return.
    assertNull(host.call("HushInstall.signingSha256"))
    val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
    shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).signingInfo = signing
    // One signature made of three bytes; the result is 64 lowercase hex characters, the length of
    // a SHA-256 digest.
    assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", host.call("HushInstall.signingSha256"))
  }

  @Test
  fun pbkdf2DerivesTheKnownKeyAndRefusesBadInput() {
    // Password as text, salt as hex text and one iteration; the key comes back as 64 hex
    // characters.
    assertEquals(
      "120fb6cffcf8b32c43e7225256c4f837a86548c92ccc35480805987cb70be17b",
      host.call("HushInstall.pbkdf2", "password", "73616c74", 1)
    )
    // With three parameters, pbkdf2 runs as an AsyncFunction, whose stub rethrows the future's
    // cause, so the IllegalArgumentException itself reaches assertThrows.
    assertThrows(IllegalArgumentException::class.java) { host.call("HushInstall.pbkdf2", "password", "", 1) }
    assertThrows(IllegalArgumentException::class.java) { host.call("HushInstall.pbkdf2", "password", "73616c74", 0) }
  }

  /** Another app's copy, stamped as the system does (Robolectric stamps uptime instead). */
  private fun copyOfAnotherApp(label: String, at: Long) {
    clipboard.setPrimaryClip(ClipData.newPlainText(label, "other"))
    clipboard.primaryClipDescription!!.setTimestamp(at)
  }

  @Test
  fun clipboardIsClearedOnlyWhileTheClipIsOurs() {
    // copyText returns the clip's label, which clearClipboardIf later compares against.
    val label = host.call("HushInstall.copyText", "secret") as String
    val clip = clipboard.primaryClip!!
    assertEquals("secret", clip.getItemAt(0).text)
    assertEquals(label, clip.description.label)
    assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    assertEquals(true, host.call("HushInstall.clearClipboardIf", label))
    assertFalse(clipboard.hasPrimaryClip())

    val second = host.call("HushInstall.copyText", "secret") as String
    // Stamped 5 s later under another label, outside the 3 s window, so the clip is not ours and
    // stays.
    copyOfAnotherApp("other", System.currentTimeMillis() + 5000)
    assertEquals(false, host.call("HushInstall.clearClipboardIf", second))
    assertEquals("other", clipboard.primaryClip!!.getItemAt(0).text)

    // A clip written within 3 s of our copy counts as ours, whatever its label reads back as.
    val third = host.call("HushInstall.copyText", "secret") as String
    copyOfAnotherApp("unreadable", System.currentTimeMillis())
    assertEquals(true, host.call("HushInstall.clearClipboardIf", third))
  }

  @Test
  fun focusedEditTextsGetNoPersonalizedLearning() {
    val activity = host.activity.get()
    val field = EditText(activity)
    activity.setContentView(field)
    field.requestFocus()
    assertTrue(field.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0)

    val observer = activity.window.decorView.viewTreeObserver
    // Reads ViewTreeObserver's private focus-listener list by reflection; its size must not grow
    // across a background and foreground cycle, so foregrounding adds no second listener.
    val listeners = { ReflectionHelpers.getField<List<*>>(observer, "mOnGlobalFocusListeners").size }
    val registered = listeners()
    host.background()
    host.foreground()
    assertEquals(registered, listeners())
  }
}
