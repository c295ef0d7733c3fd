/*
 * Lists the products of one collection passed in the launching intent and opens a product's
 * details when its row is tapped. onCreate builds the adapter around an initially empty list,
 * attaches it with a vertical linear layout, then loadProducts asks the shared Shopify client for
 * the collection's products. The fetch callback swaps the adapter's list and refreshes it on the
 * UI thread, or only logs when an error string is present; the busy indicator is hidden either
 * way. The nested adapter and view holder bind each product's first image and title and route row
 * taps back to the activity's lambda.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shopify.buy3.Storefront.Collection
import com.shopify.buy3.Storefront.Product
import com.squareup.picasso.Picasso
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.shopify.ShopifyClient
import ie.zenbeza.zenbeza.shopify.imagesArray

class ProductsListActivity : BaseActivity() {
    private lateinit var productsAdapter: ProductsListAdapter
    private lateinit var productsManager: RecyclerView.LayoutManager
    private val productsArray: ArrayList<Product> = ArrayList()
    private lateinit var collection: Collection

    companion object {
        fun newIntent(context: Context, collection: Collection): Intent {
            val intent = Intent(context, ProductsListActivity::class.java)
            intent.putExtra("collection", collection)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_list)
        // The collection extra is required; without it the non-null cast throws.
        this.collection = intent.extras?.get("collection") as Collection
        this.title = this.collection.title

        // Each row tap starts the details screen for that row's product.
        this.productsAdapter =
            ProductsListAdapter(this, this.productsArray) { product ->
                val intent = ProductDetailsActivity.newIntent(this, product)
                startActivity(intent)
            }

        this.productsManager = LinearLayoutManager(this)

        this.findViewById<RecyclerView>(R.id.productsRecyclerView).apply {
            this.adapter = productsAdapter
            this.layoutManager = productsManager
        }

        // The list shows no rows until the fetch returns.
        loadProducts()
    }

    private fun loadProducts() {
        this.showBusy()
        ShopifyClient.sharedClient().fetchProducts(this.collection) { products, error ->
            if (!error.isNullOrEmpty()) {
                Log.d("ProductsListActivity", "Error: $error")
            } else {
                Log.d("ProductsListActivity", "Products Returned: ${products.size}")
                this.productsAdapter.replaceList(products)
                // The change notification is posted to the UI thread, since RecyclerView updates
                // must run there.
                this.runOnUiThread {
                    this.productsAdapter.notifyDataSetChanged()
                }
            }

            // Reached on both branches, so the busy indicator is cleared whether or not the fetch
            // succeeded.
            this.hideBusy()
        }
    }

    /**
     * Holds a list reference and the row click callback, handing the callback to each holder on
     * bind.
     */
    class ProductsListAdapter(private val context: Context, private var products: ArrayList<Product>, private val clickListener: ((Product) -> Unit)) :
        RecyclerView.Adapter<ProductsListAdapter.ProductsListViewHolder>() {
        /**
         * Swaps the reference without notifying; the caller must then call notifyDataSetChanged,
         * as loadProducts does.
         */
        fun replaceList(products: ArrayList<Product>) {
            this.products = products
        }
        override fun getItemCount(): Int {
            Log.d("ProductsListActivity", "Products To Show: ${this.products.size}")
            return this.products.size
        }
        override fun onBindViewHolder(holder: ProductsListViewHolder, position: Int) {
            holder.bind(this.products[position], clickListener)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsListViewHolder {
            // The item layout's root must be a ConstraintLayout for this cast; attachToRoot is
            // false because RecyclerView adds the view itself.
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.products_list_item, parent, false) as ConstraintLayout
            return ProductsListViewHolder(this.context, layout)
        }
        class ProductsListViewHolder(private val context: Context, val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
            fun bind(product: Product, clickListener: (Product) -> Unit) {
                // first() throws on an empty image list, so every listed product needs at least
                // one image.
                Picasso.with(context)
                    .load(product.imagesArray().first().transformedSrc)
                    .into(layout.findViewById<ImageView>(R.id.itemImage))
                layout.findViewById<TextView>(R.id.itemName)?.apply {
                    this.text = product.title
                }
                // The listener is reset on each bind, so a recycled row opens the product it
                // currently shows.
                layout.setOnClickListener { clickListener(product) }
            }
        }
    }
}
