/*
 * Shows one store product passed in through the launching intent: its title, a base price, an HTML
 * description, up to three images in a horizontally snapping banner, and a star rating with a
 * review count. The banner's adapter is attached only after the first layout pass, because each
 * image is resized to the banner's measured width and height. Review data comes from a separate
 * REST request keyed by a number taken from the product's decoded id. Tapping the order button
 * fetches variants and opens whatever screen the options helper picks next.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.shopify.buy3.Storefront
import com.squareup.picasso.Picasso

import ie.zenbeza.zenbeza.Constant
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.helpers.ProductOptionsHelpers
import ie.zenbeza.zenbeza.shopify.ShopifyClient
import ie.zenbeza.zenbeza.shopify.basePrice
import ie.zenbeza.zenbeza.shopify.imagesArray
import ie.zenbeza.zenbeza.shopify.util.Util
import ie.zenbeza.zenbeza.utilities.RestClient

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class ProductDetailsActivity : BaseActivity() {

    /**
     * An adapter for the recyclerview housing the product images, using Picasso to get them
     */
    inner class TopBannerListAdapter : RecyclerView.Adapter<TopBannerListAdapter.TopBannerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopBannerViewHolder {
            val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.top_banner_list_item, parent, false) as ConstraintLayout

            return TopBannerViewHolder(layout)
        }

        override fun onBindViewHolder(holder: TopBannerViewHolder, position: Int) {
            // Positions come from getItemCount, so only indexes 0 to 2 of the image list are ever
            // bound.
            holder.bind(product.imagesArray()[position])
        }

        override fun getItemCount(): Int {
            Log.d("ProductOptionsActivity", "Variants To Show: ${product.imagesArray().size}")
            // Caps the banner at three images: five images show three, one shows one, and none
            // leaves the banner empty.
            return Math.min(product.imagesArray().size, 3)
        }

        inner class TopBannerViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {

            /**
             * The target size is read from the banner on every bind, so it relies on the banner
             * having been laid out, which onCreate ensures by waiting for the first global layout
             * before attaching this adapter.
             */
            fun bind(image: Storefront.Image) {
                runOnUiThread {
                    Picasso.with(applicationContext)
                            .load(image.transformedSrc)
                            .resize(findViewById<RecyclerView>(R.id.topBanner).width, findViewById<RecyclerView>(R.id.topBanner).height)
                            .centerCrop()
                            .into(layout.findViewById<ImageView>(R.id.itemImage))
                }
            }

        }

    }

    // banner showing the product images
    private lateinit var topBannerLayoutManager: RecyclerView.LayoutManager
    private lateinit var topBannerListAdapter: TopBannerListAdapter
    /**
     * Holds the activity itself, so code inside anonymous objects, where this means the object,
     * can still pass the activity as a Context.
     */
    private lateinit var context: ProductDetailsActivity
    /**
     * Set once in onCreate from the intent extra; the adapter and every loader read it, so none of
     * them may run before that assignment.
     */
    private lateinit var product: Storefront.Product

    companion object {

        fun newIntent(context: Context, product: Storefront.Product): Intent {
            val intent = Intent(context, ProductDetailsActivity::class.java)
            // The key "product" must match the one onCreate reads back; the Storefront object
            // travels as a Serializable extra.
            intent.putExtra("product", product as Serializable)
            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_details)

        // Needs the extra written by newIntent; started any other way, the cast has no product to
        // return.
        product = intent.extras?.get("product") as Storefront.Product
        title = product.title

        LinearSnapHelper().attachToRecyclerView(this.findViewById<RecyclerView>(R.id.topBanner))
        findViewById<RecyclerView>(R.id.topBanner).setHasFixedSize(true)

        context = this

        this.findViewById<Button>(R.id.orderNow).setOnClickListener {
            loadVariants()
        }

        findViewById<TextView>(R.id.priceLabel).text = "From ${Util.currencyFormatted(product.basePrice())}"

        // wait until the layout is calculated so the banner's dimensions are known
        findViewById<RecyclerView>(R.id.topBanner).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes this body run once rather than on every later
                // layout pass.
                findViewById<RecyclerView>(R.id.topBanner).viewTreeObserver.removeOnGlobalLayoutListener(this)

                // create the adapter for the image banner and bring in the layout manager
                topBannerListAdapter = TopBannerListAdapter()
                // Uses the context field because this here refers to the listener object.
                topBannerLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.topBanner).layoutManager = topBannerLayoutManager
                findViewById<RecyclerView>(R.id.topBanner).adapter = topBannerListAdapter

                topBannerListAdapter.notifyDataSetChanged()
            }
        })

        loadDetails()
        // Shows the empty state, no stars and "No Reviews", until loadReviews replaces it; it
        // stays that way if the request fails or returns an error.
        renderReviews(0.0, 0)
        loadReviews()

    }

    private fun loadVariants() {

        showBusy()

        val shopify = ShopifyClient.sharedClient()
        // The busy indicator is hidden as soon as the callback arrives, whether or not it carries
        // an error.
        shopify.fetchVariants(product, { variants, error ->
            hideBusy()

            // check for no error and variants to show
            when {
                // Only a null or empty error leads on to the next screen; any other error is
                // logged and nothing else happens.
                error.isNullOrEmpty() -> {

                    // show the variants picker
                    product.variants.edges.mapTo(variants) { it.node }
                    // The product's own variant nodes have just been appended to the fetched list,
                    // and the combined list is what the helper receives.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                           val nextController = ProductOptionsHelpers.getNextStepViewController(this@ProductDetailsActivity, null, variants, product)
                            startActivity(nextController)
                        }

                    })
                }

                else -> Log.d("ProductsListActivity", "Error: $error")
            }

        })

    }

    /**
     * Rounds the score to whole stars by half-point thresholds: 3.6 and 4.4 both show four stars,
     * and 0.4 shows none. Every star is hidden first, so a second call never leaves stars from an
     * earlier, higher score.
     */
    private fun renderReviews(score : Double, reviews: Int) {

        findViewById<ImageView>(R.id.star1).visibility = ImageView.GONE
        findViewById<ImageView>(R.id.star2).visibility = ImageView.GONE
        findViewById<ImageView>(R.id.star3).visibility = ImageView.GONE
        findViewById<ImageView>(R.id.star4).visibility = ImageView.GONE
        findViewById<ImageView>(R.id.star5).visibility = ImageView.GONE
        if (score >= 0.5) findViewById<ImageView>(R.id.star1).visibility = ImageView.VISIBLE
        if (score >= 1.5) findViewById<ImageView>(R.id.star2).visibility = ImageView.VISIBLE
        if (score >= 2.5) findViewById<ImageView>(R.id.star3).visibility = ImageView.VISIBLE
        if (score >= 3.5) findViewById<ImageView>(R.id.star4).visibility = ImageView.VISIBLE
        if (score >= 4.5) findViewById<ImageView>(R.id.star5).visibility = ImageView.VISIBLE
        // Picks singular or plural wording: 0 gives "No Reviews", 1 gives "1 Review", and 7 gives
        // "7 Reviews".
        if (reviews == 0) {
            findViewById<TextView>(R.id.reviewCountLabel).text = "No Reviews"
        }
        else if (reviews == 1) {
            findViewById<TextView>(R.id.reviewCountLabel).text = "1 Review"
        }
        else {
            findViewById<TextView>(R.id.reviewCountLabel).text = "$reviews Reviews"
        }

    }

    private fun loadReviews() {

        val request = RestClient()

        showBusy("Updating Reviews...")
        request.setMethod(RestClient.METHOD_GET)
        request.setDownloadCompleteCallback { msg ->
            this.hideBusy()
            val response = msg.obj as RestClient
            try {
                Log.d("REQ", response.response)
                val tree = JSONObject(response.response)
                // A present "error" field skips rendering, so the placeholder from onCreate stays.
                val error = tree.optString("error", "")
                if (error.isEmpty()) {
                    // Missing objects or fields along response.bottomline fall back to 0.0 and 0,
                    // which renders as no stars and "No Reviews".
                    val score = tree.optJSONObject("response")?.optJSONObject("bottomline")?.optDouble("average_score", 0.0)?:0.0
                    val count = tree.optJSONObject("response")?.optJSONObject("bottomline")?.optInt("total_reviews", 0)?:0
                    this.renderReviews(score, count)
                }
            } catch (exception: JSONException) {
                // Malformed JSON is only printed; the busy indicator was already hidden at the top
                // of the callback.
                exception.printStackTrace()
            }
            true
        }

        // On failure only the busy indicator is cleared, leaving the placeholder rating in view.
        request.setDownloadFailedCallback { msg ->
            this.hideBusy()
            true
        }

        // get the product number from shopify
        val id = Base64.decode(product.id.toString(), Base64.DEFAULT)
        // The product id is Base64 text; after decoding, everything after the last slash is used
        // as the product number, so a decoded value ending in "/42" yields "42". With no slash,
        // lastIndexOf returns -1 and the whole decoded string is used.
        val idDecoded = String(id, Charsets.UTF_8)
        val number = idDecoded.substring(idDecoded.lastIndexOf('/')+1, idDecoded.length)
        // The request path combines the configured API key and the product number; the result
        // arrives through the callbacks set above.
        request.execute("https://api.yotpo.com/products/${Constant.YotpoAPIKey}/${number}/bottomline")

    }

    private fun loadDetails() {

        // From Android N on, the flag form of fromHtml is used in compact mode; older versions
        // only offer the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.descriptionLabel).text = Html.fromHtml(product.descriptionHtml, Html.FROM_HTML_MODE_COMPACT)
        } else {
            findViewById<TextView>(R.id.descriptionLabel).text = Html.fromHtml(product.descriptionHtml)
        }

    }

}
