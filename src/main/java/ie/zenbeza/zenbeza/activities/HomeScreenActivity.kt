/*
 * Home screen that fetches shop details into the shared Shopify client and then downloads product
 * option assets, with a busy indicator shown across both steps. Its buttons open the collections
 * list, the cart or the menu. onResume refreshes the cart badge from CartManager each time the
 * screen returns to the foreground.
 */
package ie.zenbeza.zenbeza.activities

import android.os.Bundle
import android.util.Log
import android.view.View

import com.shopify.buy3.Storefront

import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.helpers.ProductOptionsHelpers
import ie.zenbeza.zenbeza.shopify.CartManager
import ie.zenbeza.zenbeza.shopify.ShopifyClient

import kotlinx.android.synthetic.main.activity_main.*

class HomeScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        this.title = "Example Prints"
        showBusy()
        // The asset download starts only inside the shop callback, and busy is hidden only after
        // the assets finish, whether or not the shop fetch succeeded.
        loadShopInformation(callback =  {
            ProductOptionsHelpers.downloadAssets (callback = {
                this.hideBusy()
            })
        })

        orderNow.setOnClickListener {
            openCollections()
        }
        cartButton.setOnClickListener {
            startActivity(CartActivity.newIntent(this))
        }
        menuButton.setOnClickListener {
            startActivity(MenuActivity.newIntent(this))
        }
    }

    override fun onResume() {
        super.onResume()

        // The count is read in onResume, so it reflects items added on other screens.
        cartCount.text = CartManager.sharedInstance.itemCount().toString()
        if (CartManager.sharedInstance.itemCount() > 0) {
            cartCount.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            cartCount.visibility = View.INVISIBLE
        }
    }

    private fun loadShopInformation(callback: () -> Unit) {

        // A null or empty error counts as success, and shop!! then requires a non-null shop;
        // callback runs in both branches.
        ShopifyClient.sharedClient().fetchShop (completionHandler =  { shop: Storefront.Shop?, error: String? ->
            if (error.isNullOrEmpty()) {
                Log.d("HomeScreenActivity", "Shop: ${shop?.name}")
                ShopifyClient.sharedClient().shop = shop!!
            } else {
                Log.d("HomeScreenActivity", "Error: $error")
            }
            callback()
        })
    }

    private fun openCollections() {
       startActivity(CollectionsListActivity.newIntent(this))
    }
}
