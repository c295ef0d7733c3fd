/*
 * Shows a preview of a configured print before it goes into the cart. onCreate reads the product,
 * variant, image list and optional collage from the launching intent and wires the two buttons. It
 * then picks a preview path: collage products that are not express get a fixed collage picture,
 * and all others ask a remote service to render one. The request's callback stores the returned
 * URL in previewImageURL and loads it into the view, and add-to-cart later puts that URL on the
 * cart item. The busy indicator raised before the request is hidden when the request fails, when
 * the reply is an error, empty or unparseable, or when the image load ends.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.shopify.buy3.Storefront.Product
import com.shopify.buy3.Storefront.ProductVariant
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.models.CartItem
import ie.zenbeza.zenbeza.models.Collage
import ie.zenbeza.zenbeza.shopify.CartManager
import ie.zenbeza.zenbeza.shopify.cleanId
import ie.zenbeza.zenbeza.shopify.isCollage
import ie.zenbeza.zenbeza.shopify.isExpress
import ie.zenbeza.zenbeza.utilities.RestClient
import org.json.JSONException
import org.json.JSONObject

class ProductPreviewActivity : BaseActivity() {
    private lateinit var product: Product
    private lateinit var variant: ProductVariant
    private var images = ArrayList<String>()
    var collage: Collage? = null
    private var previewImageURL: String? = null

    companion object {
        /**
         * The extra keys used here must match the ones onCreate reads back.
         */
        fun newIntent(context: Context, product: Product, variant: ProductVariant, images: ArrayList<String>, collage: Collage?): Intent {
            val intent = Intent(context, ProductPreviewActivity::class.java)
            intent.putExtra("product", product)
            intent.putExtra("variant", variant)
            intent.putExtra("images", images)
            intent.putExtra("collage", collage)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)

        // product, variant and images are required: a missing extra makes the non-null cast throw,
        // while collage uses a safe cast and becomes null when absent or of another type.
        this.product = intent.extras?.get("product") as Product
        this.variant = intent.extras?.get("variant") as ProductVariant
        this.collage = intent.extras?.get("collage") as? Collage
        val images = intent.extras?.get("images") as ArrayList<*>
        // Only String entries are copied, so any other element in the extra is dropped without
        // notice.
        for (image in images) {
            if (image is String) {
                this.images.add(image)
            }
        }

        title = "Print Studio"

        findViewById<Button>(R.id.editImagesButton).setOnClickListener {
            // Editing just closes this screen, returning to the previous screen in the task.
            finish()
        }
        findViewById<Button>(R.id.addToCartButton).setOnClickListener {
            // previewImageURL is still null or empty when no preview was requested, none has
            // arrived yet or the reply had none, so the cart item falls back to the variant's own image.
            if (previewImageURL.isNullOrEmpty()) {
                previewImageURL = variant.image.originalSrc
            }
            // The item starts at quantity 1 and keeps the source images alongside the preview URL.
            val cartItem = CartItem(this.product, this.variant, this.previewImageURL!!, this.images, 1)
            CartManager.sharedInstance.addCartItem(cartItem)
            val homeScreenIntent = Intent(this, HomeScreenActivity::class.java)
            // CLEAR_TOP removes any activities above an existing home screen, this one included;
            // CartActivity is then started on top, so leaving the cart lands on home.
            homeScreenIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(homeScreenIntent)
            val intent = Intent(this, CartActivity::class.java)
            startActivity(intent)
        }

        // Non-express collages skip the remote render and show a generic picture; express collages
        // and all other products are rendered from the chosen images.
        if (this.product.isCollage() && !product.isExpress()) {
            showCollagePreview()
        } else {
            generatePreviewImage()
        }
    }

    private fun showCollagePreview() {
        this.findViewById<ImageView>(R.id.previewImage).scaleType = ImageView.ScaleType.CENTER_CROP
        Picasso.with(applicationContext)
            .load(R.drawable.collage_custom)
            .into(this.findViewById<ImageView>(R.id.previewImage))
        // For a variant titled A4 and a product titled Poster this reads "Your A4 Poster".
        this.findViewById<TextView>(R.id.headerLabel).text = "Your ${this.variant.title} ${this.product.title}"
        this.findViewById<TextView>(R.id.collageLabel).visibility = View.VISIBLE
    }

    private fun generatePreviewImage() {
        this.findViewById<TextView>(R.id.collageLabel).visibility = View.INVISIBLE
        val client = RestClient()
        showBusy("Generating preview...")
        client.setMethod(RestClient.METHOD_POST)
        client.setBodyValueForKey("variant_id", this.variant.cleanId())
        // Image URLs go as one string joined by "::", so ["a","b"] becomes "a::b" and an empty
        // list becomes an empty string.
        client.setBodyValueForKey("images", this.images.joinToString("::"))
        if (this.collage != null) {
            // Each collage field is sent only when non-null, so the request may carry one, both or
            // neither.
            this.collage!!.id?.let { client.setBodyValueForKey("collage_id", it) }
            this.collage!!.handle?.let { client.setBodyValueForKey("collage_name", it) }
        }
        client.setDownloadCompleteCallback {
            // The finished client arrives in the message's obj, shadowing the outer client.
            val client = it.obj as RestClient
            try {
                Log.d("REQ", client.response)
                val reqResult = JSONObject(client.response)
                // A missing error key defaults to an empty string and counts as success; a
                // non-empty one is shown to the user and ends the handling.
                val error = reqResult.optString("error", "")
                if (error.isNotEmpty()) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                    this.hideBusy()
                    return@setDownloadCompleteCallback true
                }

                // optString without a default gives an empty string for a missing key, so
                // previewImageURL is non-null here; an empty value leaves add-to-cart to fall back
                // to the variant image.
                this.previewImageURL = reqResult.optString("preview_image")
                if (this.previewImageURL!!.isNotEmpty()) {
                    this.renderPreviewURL(this.previewImageURL!!)
                } else {
                    this.hideBusy()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                this.hideBusy()
            }
            true
        }
        client.setDownloadFailedCallback {
            this.hideBusy()
            true
        }
        client.execute("https://imagepreview.printstudio.example/API/")
    }

    /**
     * Busy stays shown until Picasso reports either outcome, so the indicator covers the image
     * download as well as the request.
     */
    private fun renderPreviewURL(imageURL: String) {
        Picasso.with(applicationContext)
            .load(imageURL)
            .into(this.findViewById<ImageView>(R.id.previewImage), object: Callback {
                override fun onSuccess() {
                    this@ProductPreviewActivity.hideBusy()
                }

                override fun onError() {
                    this@ProductPreviewActivity.hideBusy()
                }

            })
    }
}
