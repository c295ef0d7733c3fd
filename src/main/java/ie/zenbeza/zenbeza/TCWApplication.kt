/*
 * Application subclass that makes itself reachable statically and owns one Dropbox client. It also
 * tracks the activity in the foreground. BaseActivity registers each activity on resume and clears
 * it on destroy, so context() can prefer that activity over the application.
 */
package ie.zenbeza.zenbeza

import android.app.Activity
import android.app.Application
import android.content.Context

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2

class TCWApplication : Application() {

    var currentActivity: Activity? = null
    lateinit var dropboxClient: DbxClientV2

    companion object {
        /**
         * Assigned in onCreate; calling instance(), context() or dropbox() before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: TCWApplication
        fun instance(): TCWApplication = instance

        /**
         * Returns the registered activity when there is one, otherwise the application, so callers
         * always get a non-null Context.
         */
        fun context(): Context {
            val activity = instance.currentActivity
            return if(activity != null) { activity } else { instance }
        }

        fun setActiveActivity(activity: Activity?) {
            this.instance.currentActivity = activity
        }

        /**
         * Clears only when the caller is still the registered activity, so a destroyed activity
         * cannot wipe out one that resumed after it.
         */
        fun unsetActiveActivity(activity: Activity?) {
            if (this.instance.currentActivity == activity) {
                this.instance.currentActivity = null
            }
        }

        fun dropbox() = instance.dropboxClient
    }

    override fun onCreate() {
        super.onCreate()

        instance = this

        val config = DbxRequestConfig.newBuilder("ZenbeZaAndroid/1.0-ie").build()
        // Built once per process; dropbox() hands this same client to every caller.
        this.dropboxClient = DbxClientV2(config, Constant.DropboxAccessToken)
    }
}
