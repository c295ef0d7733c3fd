/*
 * Cart screen that lists CartManager's items in a RecyclerView, with per-item quantity buttons, a
 * running total and a checkout button. onCreate copies CartManager.cartItems() into
 * cartItemsArray, which the inner adapter reads. Later changes arrive as a cart-updated
 * notification through ObservingService: the receiver reloads the list and the total. The receiver
 * is registered in onCreate and removed in onDestroy. Placing an order sends the items to
 * ShopifyClient.createCart and, when a checkout comes back, opens PaymentActivity with it.
 */
package ie.zenbeza.zenbeza.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.helpers.NotificationHelpers
import ie.zenbeza.zenbeza.models.CartItem
import ie.zenbeza.zenbeza.shopify.CartManager
import ie.zenbeza.zenbeza.shopify.ShopifyClient
import ie.zenbeza.zenbeza.shopify.util.Util
import ie.zenbeza.zenbeza.utilities.ObservingService

class CartActivity : BaseActivity() {

    /**
     * Replaced as a whole on each cart update rather than edited in place, so the adapter always
     * reads the latest list through this property.
     */
    private var cartItemsArray = ArrayList<CartItem>()
    private lateinit var cartItemsListAdapter: CartItemsListAdapter
    private lateinit var cartItemsLayoutManager: RecyclerView.LayoutManager

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, CartActivity::class.java)
        }
    }

    inner class CartItemsListAdapter :
            RecyclerView.Adapter<CartItemsListAdapter.CartItemsListViewHolder>() {

        /**
         * Each call to bind sets fresh click listeners, so a recycled row acts on the item it now
         * shows.
         */
        inner class CartItemsListViewHolder(val layout: ConstraintLayout) :
                RecyclerView.ViewHolder(layout) {
            fun bind(cartItem: CartItem) {
                    Picasso.with(applicationContext).load(cartItem.imagePreviewURL).resize(60, 60).centerCrop().into(layout.findViewById<ImageView>(R.id.previewImage))
                    val titleTextView = layout.findViewById<TextView>(R.id.title)
                    titleTextView?.text = cartItem.product.title
                    val subtitleTextView = layout.findViewById<TextView>(R.id.subtitle)
                    subtitleTextView.text = cartItem.variant.title
                    val quantityLabel = layout.findViewById<TextView>(R.id.quantityLabel)
                    quantityLabel.text = "Quantity: ${cartItem.quantity}"
                    val subtotalLabel = layout.findViewById<TextView>(R.id.subtotal)
                    // Line subtotal is unit price times quantity, e.g. a price of "12.50" and
                    // quantity 3 give 37.5 before currency formatting.
                    subtotalLabel.text = Util.currencyFormatted(cartItem.variant.price.toDouble() * cartItem.quantity)

                    val decrementQuantityButton = layout.findViewById<Button>(R.id.decrementQuantity)
                    decrementQuantityButton.setOnClickListener {
                        // Only changes CartManager; the row and the total refresh when
                        // cartUpdatedReceiver handles the update notification.
                        CartManager.sharedInstance.decrementQuantity(cartItem)
                    }

                    val incrementQuantityButton = layout.findViewById<Button>(R.id.incrementQuantity)
                    incrementQuantityButton.setOnClickListener {
                        CartManager.sharedInstance.incrementQuantity(cartItem)
                    }
            }
        }

        // Create new cartItem views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): CartItemsListViewHolder {
            // create a new view
            val listItemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_cart_item, parent, false) as ConstraintLayout

            return CartItemsListViewHolder(listItemView)
        }

        // Replace the contents of a cartItem view (invoked by the layout manager)
        override fun onBindViewHolder(holder: CartItemsListViewHolder, position: Int) {
            // position indexes cartItemsArray directly, which stays in step because getItemCount
            // reads the same array.
            holder.bind(cartItemsArray[position])
        }

        // Return the size of your cartItemsArray (invoked by the layout manager)
        override fun getItemCount() = cartItemsArray.size

    }

    /**
     * Swaps in a fresh list, tells the adapter everything changed and recomputes the total label.
     */
    private val cartUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            cartItemsArray = CartManager.sharedInstance.cartItems()
            cartItemsListAdapter.notifyDataSetChanged()

            updateTotals()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        title = "Cart"

        // Loaded before the adapter is attached, so the first layout already shows the cart.
        cartItemsArray = CartManager.sharedInstance.cartItems()

        cartItemsListAdapter = CartItemsListAdapter()
        cartItemsLayoutManager = LinearLayoutManager(this)

        val cartItemRecyclerView = findViewById<RecyclerView>(R.id.cartItemRecyclerView).apply {
            adapter = cartItemsListAdapter
        }
        cartItemRecyclerView.layoutManager = cartItemsLayoutManager

        // Registered only after cartItemsListAdapter is assigned, because the receiver uses that
        // lateinit adapter.
        ObservingService.sharedService().addObserver(this, NotificationHelpers.cartUpdatedNotification, cartUpdatedReceiver)

        val continueShoppingButton = findViewById<Button>(R.id.continueShopping)
        continueShoppingButton.setOnClickListener { _ ->
            finish()
        }

        val placeOrderButton = findViewById<Button>(R.id.placeOrderButton)
        placeOrderButton.setOnClickListener { _ ->
            startCheckout()
        }

        updateTotals()
    }

    override fun onDestroy() {
        // Unregistered here so a finished screen no longer receives cart updates.
        ObservingService.sharedService().removeObserver(this, cartUpdatedReceiver)
        super.onDestroy()
    }

    /**
     * Blocks the screen while the Shopify cart is created. The callback hides the indicator on
     * every outcome, and errors are toasted on the UI thread.
     */
    private fun startCheckout() {
        showBusy()

        ShopifyClient.sharedClient().createCart(CartManager.sharedInstance.cartItems()) { checkout, error ->
            hideBusy()

            // Any non-empty error string counts as failure. With no error and a null checkout,
            // nothing opens but the indicator is still hidden.
            if (!error.isNullOrEmpty()) {
                this.runOnUiThread {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
            } else {
                checkout?.let {
                    val paymentIntent = PaymentActivity.newIntent(this@CartActivity, it)
                    startActivity(paymentIntent)
                }
            }
        }
    }

    /**
     * Reads the total from CartManager.subtotal() rather than summing the rows shown, so it
     * matches the cart even between list refreshes.
     */
    private fun updateTotals() {
        findViewById<TextView>(R.id.totalCostValue).apply {
            text = Util.currencyFormatted(
                CartManager.sharedInstance.subtotal()
            )
        }
    }

}
