/*
 * Drives the home screen under Robolectric. It checks the title and that each of the three buttons
 * starts its screen. It checks that the busy HUD shown at start clears once the shop and an option
 * image have loaded, that the cart badge follows the shared cart, and that a shop fetch against an
 * unreachable domain still clears the HUD. The tests share the ShopifyClient and CartManager
 * singletons, so the badge test empties the cart before and after itself, and the failure test
 * restores the original graph client in a finally block.
 */
package ie.zenbeza.zenbeza

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.shopify.buy3.GraphClient
import com.shopify.buy3.Storefront

import ie.zenbeza.zenbeza.activities.CartActivity
import ie.zenbeza.zenbeza.activities.CollectionsListActivity
import ie.zenbeza.zenbeza.activities.HomeScreenActivity
import ie.zenbeza.zenbeza.activities.MenuActivity
import ie.zenbeza.zenbeza.models.CartItem
import ie.zenbeza.zenbeza.shopify.CartManager
import ie.zenbeza.zenbeza.shopify.ShopifyClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Test
    fun startsWithTitleAndButtonsThatOpenTheirScreens() {
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        assertEquals("Example Prints", home.title)
        val buttons = listOf(R.id.orderNow to CollectionsListActivity::class.java, R.id.cartButton to CartActivity::class.java,
            R.id.menuButton to MenuActivity::class.java)
        // Each click queues one started intent, and nextStartedActivity removes it from the queue,
        // so each pass sees only its own button's intent.
        for ((id, screen) in buttons) {
            home.findViewById<Button>(id).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        assertEquals(listOf("Order Now", "Cart", "Menu"), buttons.map { home.findViewById<Button>(it.first).text.toString() })
    }

    @Test
    fun loadsTheShopThenTheOptionImagesThenHidesTheBusyHud() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        // The HUD must already be visible right after setup, before the shop has loaded.
        assertTrue(home.visibleHud != null)
        waitUntil { home.visibleHud == null }
        val shop = ShopifyClient.sharedClient().shop!!
        assertEquals("Example Prints", shop.name)
        assertEquals(Storefront.CurrencyCode.EUR, shop.paymentSettings.currencyCode)
        // File.length returns 0 for a missing file, so this fails if the option image was never
        // written under the app's files directory.
        assertTrue(File(app.filesDir, "assets/option_size_30x40.png").length() > 0)
    }

    @Test
    fun badgeShowsTheCartCount() {
        CartManager.sharedInstance.emptyCart()
        val controller = Robolectric.buildActivity(HomeScreenActivity::class.java).setup()
        val badge = controller.get().findViewById<TextView>(R.id.cartCount)
        assertEquals(View.INVISIBLE, badge.visibility)
        val variant = Storefront.ProductVariant().apply { price = java.math.BigDecimal("29.00") }
        CartManager.sharedInstance.addCartItem(CartItem(Storefront.Product(), variant, "preview", arrayListOf(), 2))
        // The badge is checked only after a pause and resume cycle that follows the add; one item
        // with quantity 2 must read "2" and be visible.
        controller.pause().resume()
        assertEquals("2" to View.VISIBLE, badge.text.toString() to badge.visibility)
        CartManager.sharedInstance.emptyCart()
    }

    @Test
    fun aFailedShopFetchStillHidesTheBusyHud() {
        val client = ShopifyClient.sharedClient()
        // Reflection swaps the private graphClient field so the singleton fetches from a reserved
        // .invalid domain that never resolves; the old value is kept for restoring.
        val field = ShopifyClient::class.java.getDeclaredField("graphClient").apply { isAccessible = true }
        val working = field.get(client)
        field.set(client, GraphClient.builder(org.robolectric.RuntimeEnvironment.getApplication()).shopDomain("unknown.invalid").accessToken("t").build())
        try {
            val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
            waitUntil { home.visibleHud == null }
        } finally {
            // Restoring in finally keeps the shared client usable by later tests even if the wait
            // fails.
            field.set(client, working)
        }
    }
}
