/*
 * Base activity giving subclasses a modal busy indicator and an error toast, both callable from
 * any thread. It also registers itself as the application's current activity.
 */
package ie.zenbeza.zenbeza.activities

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.kaopiz.kprogresshud.KProgressHUD

import ie.zenbeza.zenbeza.TCWApplication

open class BaseActivity : AppCompatActivity() {

    /**
     * Holds at most one indicator at a time; it is only read and written inside runOnUiThread
     * blocks.
     */
    var visibleHud: KProgressHUD? = null

    /**
     * Everything runs inside runOnUiThread, so background callbacks can call this. Any indicator
     * already shown is dismissed first, so repeated calls never stack.
     */
    fun showBusy(label: String? = null) {
        runOnUiThread {
            if (this.visibleHud != null) {
                this.hideBusy()
            }
            this.visibleHud = KProgressHUD.create(this)
            this.visibleHud?.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            // A null or empty label gives a bare spinner.
            if (!label.isNullOrEmpty()) {
                this.visibleHud?.setLabel(label)
            }
            // The user cannot dismiss it, so every path that calls showBusy must reach hideBusy or
            // uploadFailed.
            this.visibleHud?.setCancellable(false)
            this.visibleHud?.setDimAmount(0.5f)
            this.visibleHud?.show()
        }
    }

    fun hideBusy() {
        runOnUiThread {
            this.visibleHud?.dismiss()
            this.visibleHud = null
        }
    }

    /**
     * Ends the busy HUD of a failed upload and shows why; callable from the upload thread.
     */
    fun uploadFailed(error: Exception) {
        // hideBusy queues its own UI task first, so the indicator is dismissed before the toast
        // appears.
        hideBusy()
        runOnUiThread {
            Toast.makeText(this, "Error: " + error.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Set on every resume, so the latest visible activity wins.
        TCWApplication.setActiveActivity(this)
    }

    override fun onDestroy() {
        // Runs before super.onDestroy so the entry is cleared while this activity is still valid.
        TCWApplication.unsetActiveActivity(this)

        super.onDestroy()
    }

}
