/*
 * Shows the shop's collections as a scrolling list and opens a product list for whichever one is
 * tapped. onCreate wires the adapter and layout manager to the RecyclerView, then calls
 * loadCollections to fetch the data through ShopifyClient. A successful fetch replaces the
 * activity's collections field on the main thread and notifies the adapter. The inner adapter and
 * view holder read that field and applicationContext straight from the activity.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shopify.buy3.Storefront
import com.squareup.picasso.Picasso
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.shopify.ShopifyClient
import kotlinx.android.synthetic.main.activity_collections_list.*

class CollectionsListActivity : BaseActivity() {

    lateinit var collectionsAdapter: CollectionsListAdapter
    // The list starts empty, so nothing shows until a fetch succeeds; it is then replaced as a
    // whole rather than changed in place, and the adapter reads whatever list this field holds.
    var collections : ArrayList<Storefront.Collection> = arrayListOf()
    private lateinit var collectionsManager : RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collections_list)

        title = "Collections"

        // Tapping a row passes that row's collection to ProductsListActivity's intent factory and
        // starts it.
        collectionsAdapter = CollectionsListAdapter { collection : Storefront.Collection ->
            val collectionIntent = ProductsListActivity.newIntent(this,collection)
            startActivity(collectionIntent)
        }

        collectionsManager = LinearLayoutManager(this)

        collectionsRecyclerView.adapter = collectionsAdapter
        collectionsRecyclerView.layoutManager = collectionsManager

        // The adapter is attached first, so the notifyDataSetChanged after loading reaches a
        // RecyclerView that is ready to draw.
        loadCollections()
    }



    private fun loadCollections() {

        showBusy()

        // A null or empty error string counts as success; anything else is only logged, and the
        // list stays as it was.
        ShopifyClient.sharedClient().fetchCollections { collections, error ->

            if (error.isNullOrEmpty()) {

                Log.d("CollectionsListActivity","Collections Returned: ${collections.size}")
                // The swap and the notify run together on the main thread, so the adapter is told
                // as soon as it sees the new list.
                runOnUiThread {
                    this.collections = collections
                    collectionsAdapter.notifyDataSetChanged()
                }

            } else {
                Log.d("CollectionsListActivity","Error: $error")
            }

            // This runs on both branches, so the busy indicator is cleared after a failure as well
            // as a success.
            hideBusy()
        }
    }


    // Declared inner so it can read the activity's collections list and applicationContext.
    inner class CollectionsListAdapter(private val clickListener: (Storefront.Collection) -> Unit) : RecyclerView.Adapter<CollectionsListAdapter.CollectionsListViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionsListViewHolder {
            // create a new view
            val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.collections_list_item, parent, false) as ConstraintLayout

            return CollectionsListViewHolder(layout)
        }

        override fun getItemCount(): Int {
            Log.d("CollectionsListActivity","Collections To Show: ${collections.size}")
            return collections.count()
        }

        override fun onBindViewHolder(holder: CollectionsListViewHolder, position: Int) {

            holder.bind(collections[position], clickListener)
        }

        inner class CollectionsListViewHolder (val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {

            fun bind(collection: Storefront.Collection, clickListener: (Storefront.Collection) -> Unit) {

                // A collection with no image loads nothing into itemImage.
                if (collection.image != null) {
                    Picasso.with(applicationContext).load(collection.image.transformedSrc).into(layout.findViewById<ImageView>(R.id.itemImage))
                }
                layout.findViewById<TextView>(R.id.itemName)?.let { textView: TextView ->
                    textView.text = collection.title
                }

                // The click listener is set again on every bind, so a recycled row reports the
                // collection it now shows.
                layout.setOnClickListener { clickListener(collection) }
            }
        }


    }

    companion object {

        /**
         * The intent carries no extras, because this screen loads its own data in onCreate.
         */
        fun newIntent(context: Context) : Intent {
            return Intent(context, CollectionsListActivity::class.java)
        }
    }



}
