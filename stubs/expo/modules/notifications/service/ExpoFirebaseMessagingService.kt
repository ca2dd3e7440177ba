// Stand-in for Expo's notifications messaging service, which needs the Expo runtime: it only logs
// the data of the pushes handed on to it.
package expo.modules.notifications.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    Log.i("ExpoMessaging", "handed on: ${remoteMessage.data}")
  }
}
