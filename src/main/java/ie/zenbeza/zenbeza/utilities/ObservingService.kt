/*
 * Relays named notifications within the app's process through LocalBroadcastManager, using one
 * shared instance. A caller registers a BroadcastReceiver for a notification name with
 * addObserver, and another caller posts that name with postNotification, optionally carrying a
 * string under OBJECT_KEY. The receiver is detached with removeObserver.
 */
package ie.zenbeza.zenbeza.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ie.zenbeza.zenbeza.TCWApplication

/**
 * Extra key under which postNotification stores its string, so receivers read it back with this
 * same key.
 */
const val OBJECT_KEY = "object"

class ObservingService {

    companion object {
        private var service: ObservingService? = null

        // There should only be one instance of this service. So make it a singleton
        fun sharedService(): ObservingService {
            // The instance is created on the first call and reused on every later call.
            return if (service == null) {
                service = ObservingService()
                service!!
            } else {
                service!!
            }
        }
    }

    /*
    Can be removed using removeObserver
     */
    fun addObserver(context: Context = TCWApplication.context(), notification: String, receiver: BroadcastReceiver) {
        val filter = IntentFilter(notification)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)

    }

    fun postNotification(context: Context = TCWApplication.context(), notification: String, extra: String?) {
        val intent = Intent(notification)
        extra?.let {
            intent.putExtra(OBJECT_KEY, it)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

    }

    fun removeObserver(context: Context = TCWApplication.context(), receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
