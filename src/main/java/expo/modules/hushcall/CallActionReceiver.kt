/*
 * Ignores a broadcast without the call id extra; otherwise it records the decline before
 * cancelling the ringing, so takeDeclined can return it later.
 */
package expo.modules.hushcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Decline button of the ringing call notification: records the call id and stops the ringing. */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callId = intent.getStringExtra(IncomingCall.EXTRA_CALL_ID) ?: return
    IncomingCall.rememberDeclined(context, callId)
    IncomingCall.cancel(context)
  }
}
