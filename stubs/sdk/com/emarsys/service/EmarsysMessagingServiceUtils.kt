// Stand-in for the Emarsys SDK's push handling (a marketing push service that can't be reached here): claims only
// messages that carry its "ems_msg" data key.
package com.emarsys.service

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

object EmarsysMessagingServiceUtils {

    @JvmStatic
    fun handleMessage(context: Context, remoteMessage: RemoteMessage): Boolean {
        // Shows no notification, unlike the Emarsys SDK, which displays its messages.
        return remoteMessage.data.containsKey("ems_msg")
    }
}
