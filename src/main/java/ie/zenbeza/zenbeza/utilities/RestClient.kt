/*
 * Runs HTTP requests with OkHttp inside an AsyncTask and reports the outcome through
 * Handler.Callback objects. Callers set the method and any form fields, register callbacks, then
 * call execute with one or more URLs, and each request carries a Basic Authorization header. The
 * body text of the last URL is stored in response before the completion callback runs. A failing
 * request stops the loop at once.
 */
package ie.zenbeza.zenbeza.utilities

import android.os.AsyncTask
import android.os.Handler
import android.os.Message

import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class RestClient : AsyncTask<String, Int, String>() {
    private var mMethod = METHOD_GET
    /**
     * One builder serves every URL of a run, so a POST sends the same form fields to each URL.
     */
    private val mFormBodyBuilder = FormBody.Builder()
    fun setMethod(method: String) {
        mMethod = method
    }

    fun setBodyValueForKey(key: String, value: String) {
        mFormBodyBuilder.add(key, value)
    }

    /**
     * Set only in onPostExecute, and only when a completion callback is registered; otherwise it
     * stays empty.
     */
    var response = ""
        private set
    private var mDownloadStartedCallback: Handler.Callback? = null
    private var mDownloadProgressUpdatedCallback: Handler.Callback? = null
    private var mDownloadCompleteCallback: Handler.Callback? = null
    private var mDownloadFailedCallback: Handler.Callback? = null

    fun setDownloadCompleteCallback(downloadCompleteCallback: Handler.Callback) {
        mDownloadCompleteCallback = downloadCompleteCallback
    }

    fun setDownloadFailedCallback(failedCallback: Handler.Callback) {
        mDownloadFailedCallback = failedCallback
    }

    override fun onPreExecute() {
        if (mDownloadStartedCallback != null) {
            val message = Message()
            message.obj = this
            mDownloadStartedCallback!!.handleMessage(message)
        }
    }

    // Requests every URL in turn and returns the body of the last one
    override fun doInBackground(vararg urls: String): String {
        var result = ""
        for (url in urls) {
            try {
                val client = OkHttpClient.Builder().build()

                val credential = Credentials.basic(
                        "CONSUMER_KEY_PLACEHOLDER",
                        "CONSUMER_SECRET_PLACEHOLDER"
                )
                val requestBuilder = Request.Builder()
                requestBuilder.header("Authorization", credential)
                requestBuilder.url(url)
                // Any method other than METHOD_POST, including an unknown string, is sent as GET.
                if (mMethod == METHOD_POST) {
                    requestBuilder.post(mFormBodyBuilder.build())
                    requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded")
                } else {
                    requestBuilder.get()
                }

                val request = requestBuilder.build()
                try {
                    val response = client.newCall(request).execute()
                    val responseBody = response.body
                            ?: throw NullPointerException()
                    result = responseBody.string()
                } catch (e: Exception) {
                    // Reports the failure, then the string below becomes the task's result.
                    error()
                    return "Download Failed"
                }
            } catch (e: Exception) {
                error()
                return "Download Failed"
            }
        }
        return result
    }

    /**
     * Called from doInBackground, so the failure callback runs on the worker thread, and its
     * Message carries this task in obj.
     */
    private fun error() {
        if (mDownloadFailedCallback != null) {
            val message = Message()
            message.obj = this
            mDownloadFailedCallback!!.handleMessage(message)
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (mDownloadProgressUpdatedCallback != null) {
            val message = Message()
            message.obj = this
            message.arg1 = ("" + values[0]).toInt()
            message.arg2 = ("" + values[1]).toInt()
            mDownloadProgressUpdatedCallback!!.handleMessage(message)
        }
    }

    /**
     * After a failure this still runs with "Download Failed", so a registered completion callback
     * sees that text in response after the failure callback has fired.
     */
    override fun onPostExecute(result: String) {
        if (mDownloadCompleteCallback != null) {
            val message = Message()
            response = result
            message.obj = this
            mDownloadCompleteCallback!!.handleMessage(message)
        }
    }

    companion object {
        val METHOD_POST = "POST"
        val METHOD_GET = "GET"
    }
}
