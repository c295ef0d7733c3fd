/*
 * Shows the collage layouts available for a chosen product variant and opens image selection for
 * the layout the user taps. newIntent packs the product and variant as Serializable extras, and
 * onCreate reads them back under the same keys. onCreate then wires the adapter and calls
 * loadCollages, which posts the variant's ratio and parses the JSON reply into the shared collages
 * list. The adapter reads that list directly, so the parse step only needs to append and then
 * notify.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.shopify.buy3.Storefront
import com.squareup.picasso.Picasso

import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.models.Collage
import ie.zenbeza.zenbeza.shopify.singleValueRatio
import ie.zenbeza.zenbeza.utilities.RestClient

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_express_collage_options.*
import kotlinx.android.synthetic.main.products_options_list_item.view.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ExpressCollageOptionsActivity : BaseActivity() {

    lateinit var product: Storefront.Product
    lateinit var variant: Storefront.ProductVariant
    var collages: ArrayList<Collage> = ArrayList()

    private lateinit var expressOptionsAdapter: ExpressOptionsListAdapter
    private lateinit var expressOptionsManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_collage_options)

        // Both casts expect the extras written by newIntent; a missing extra gives null, and
        // casting null to these non-null types throws.
        product = intent.extras?.get("product") as Storefront.Product
        variant = intent.extras?.get("variant") as Storefront.ProductVariant

        title = "Select Collage Layout"

        // Each tapped row passes its Collage here, and that collage is forwarded with the product
        // and variant to ImageSelectionActivity.
        expressOptionsAdapter = ExpressOptionsListAdapter(clickListener = {
            collage -> run {
                startActivity(ImageSelectionActivity.newIntent(this, product, variant, collage))
            }
        })

        expressOptionsManager = LinearLayoutManager(this)

        expressOptionsRecyclerView.adapter = expressOptionsAdapter
        expressOptionsRecyclerView.layoutManager = expressOptionsManager
        // This call comes after the adapter is assigned because the download callback calls
        // notifyDataSetChanged on the lateinit adapter.
        loadCollages()
    }

    private fun loadCollages() {
        val client = RestClient()
        showBusy("Generating preview...")
        client.setMethod(RestClient.METHOD_POST)
        // The ratio goes in the POST body as text, built from the variant by singleValueRatio.
        client.setBodyValueForKey("ratio", singleValueRatio(variant).toString())
        client.setDownloadCompleteCallback(Handler.Callback { message: Message ->
            hideBusy()
            // The finished client arrives in message.obj, and the response text is read from it.
            val client: RestClient = message.obj as RestClient
            try {
                Log.d("REQ", client.response)
                val json = JSONObject(client.response)
                // A missing "error" key defaults to "", so only a non-empty error string takes the
                // toast branch.
                val error = json.optString("error", "")
                if (error.isNotEmpty()) {
                    Toast.makeText(this@ExpressCollageOptionsActivity, error, Toast.LENGTH_SHORT).show()
                } else {
                    val collagesJSON: JSONArray? = json.optJSONArray("collages")
                    // If the "collages" array is absent, count is 0 and the loop is skipped, but
                    // the adapter is still notified.
                    val count = collagesJSON?.length() ?: 0

                    for (i in 0 until count) {
                        val collageJSON = collagesJSON?.get(i) as JSONObject
                        val collage = Collage(collageJSON)
                        // Only layouts with at most nine images are offered
                        if (collage.image_count!! <= 9) {
                            collages.add(collage)
                        }
                    }
                    expressOptionsAdapter.notifyDataSetChanged()
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                // Malformed JSON ends parsing here; any collages already appended before the
                // failure stay in the list.
                Toast.makeText(this@ExpressCollageOptionsActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
            // Returning true tells the Handler the message was handled.
            true
        })

        // On failure the busy indicator is hidden, and no message is shown to the user.
        client.setDownloadFailedCallback(Handler.Callback { _: Message ->
            hideBusy()

            true
        })
        client.execute("https://imagepreview.printshop.example/API/collage.php")
    }

    /**
     * This is an inner class, so getItemCount and onBindViewHolder read the activity's collages
     * list without a copy.
     */
    inner class ExpressOptionsListAdapter(private val clickListener: (Collage) -> Unit) :
        RecyclerView.Adapter<ExpressOptionsListAdapter.ExpressOptionsListViewHolder>() {
        override fun getItemCount(): Int {
            return collages.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpressOptionsListViewHolder {

            val constraintLayout = LayoutInflater.from(parent.context).inflate(R.layout.products_options_list_item, parent, false) as ConstraintLayout
            return ExpressOptionsListViewHolder(constraintLayout)
        }

        override fun onBindViewHolder(holder: ExpressOptionsListViewHolder, position: Int) {
            holder.bind(collages[position], clickListener)
        }

        inner class ExpressOptionsListViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
            fun bind(collage: Collage, clickListener: (Collage) -> Unit) {

                layout.itemName.text = collage.title
                // When thumbnail is null, the image view is left as it is rather than cleared.
                if (collage.thumbnail != null) {
                    layout.itemImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    Picasso.with(applicationContext)
                        .load(collage.thumbnail)
                        .into(layout.itemImage)
                }
                // The listener is set again on every bind, so a recycled row always reports the
                // collage it currently shows.
                layout.setOnClickListener {
                    clickListener(collage)
                }
            }
        }
    }

    companion object
    {
        // The Serializable casts select that putExtra overload, which matches how onCreate reads
        // the extras back.
        fun newIntent(context: Context, product: Storefront.Product, variant: Storefront.ProductVariant): Intent {
            return Intent(context, ExpressCollageOptionsActivity::class.java).also {
                it.putExtra("product", product as Serializable)
                it.putExtra("variant", variant as Serializable)
            }
        }
    }
}
