/*
 * Runs a Shopify checkout in a WebView and watches its navigation for the order-confirmation page.
 * The checkout arrives as an intent extra built by newIntent, and onCreate loads its web URL. When
 * a navigation ends in "thank_you", the WebViewClient marks the payment complete and empties the
 * shared cart. After that, Back returns to the home screen instead of walking back through
 * checkout pages.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.shopify.buy3.Storefront
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.shopify.CartManager

class PaymentActivity : BaseActivity() {

    companion object {
        /**
         * The "checkout" key must match the one read in onCreate.
         */
        fun newIntent(context: Context, checkout: Storefront.Checkout): Intent {
            val intent = Intent(context, PaymentActivity::class.java)
            intent.putExtra("checkout", checkout)
            return intent
        }
    }

    private lateinit var checkout: Storefront.Checkout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        // The activity must be started through newIntent. If the extra is absent, casting null to
        // the non-null type throws.
        checkout = intent.extras?.get("checkout") as Storefront.Checkout
        findViewById<WebView>(R.id.webview).loadUrl(checkout.webUrl)
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).webViewClient = PaymentActivityWebViewClient()
    }

    /**
     * Set only by handleOrderComplete and read only by onBackPressed.
     */
    private var paymentComplete = false

    private fun handleOrderComplete() {
        paymentComplete = true
        CartManager.sharedInstance.emptyCart()
    }

    override fun onBackPressed() {
        if (paymentComplete) {
            val intent = Intent(this, HomeScreenActivity::class.java)
            // With CLEAR_TOP, if HomeScreenActivity is already in the task, every activity above
            // it, including this one, is finished.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }

    inner class PaymentActivityWebViewClient : WebViewClient() {
        // Reaching the "thank_you" page means the order went through
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Requires the last path segment to be exactly "thank_you", case-sensitive, as in
            // ".../thank_you". The String overload instead matches any URL ending in it, ignoring
            // case.
            if (request?.url?.lastPathSegment.equals("thank_you")) {
                handleOrderComplete()
            }
            view?.loadUrl(request?.url.toString())
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url!!.endsWith("thank_you", ignoreCase = true)) {
                handleOrderComplete()
            }
            view?.loadUrl(url)
            return true
        }
    }
}
