/*
 * Shows and hides a modal spinner and offers a retry dialog for Android screens. showBusy returns
 * the spinner it displayed, and the caller keeps it and later passes it to hideBusy.
 */
package ie.zenbeza.zenbeza.utilities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.kaopiz.kprogresshud.KProgressHUD

interface UIUtilities {
    companion object{
        fun showBusy(context: Context, label:String? = null): KProgressHUD{
            val progressDialog = KProgressHUD.create(context).apply {
                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                // A null or empty label leaves the spinner with no text.
                if(!label.isNullOrEmpty()) setLabel(label)
                setCancellable(false)
                setDimAmount(0.5f)
                show()
            }

            return progressDialog
        }

        fun hideBusy(progressDialog: KProgressHUD?) {
            progressDialog?.apply {
                // Dismissing only while the spinner is showing means a null or already closed
                // spinner can be passed without effect.
                if(isShowing)
                    dismiss()
            }
        }

        fun showRetryDialog(context: Context, title:String, message:String, callback: () -> Unit){
            AlertDialog.Builder(context).apply {
                setTitle(title)
                setMessage(message)
                // With cancelling disabled and Retry as the only button, pressing Retry is the
                // only way to close the dialog.
                setCancelable(false)

                setNegativeButton("Retry"){
                    dialog: DialogInterface, _: Int ->
                    callback()
                    dialog.cancel()
                }

            }.show()
        }
    }
}
