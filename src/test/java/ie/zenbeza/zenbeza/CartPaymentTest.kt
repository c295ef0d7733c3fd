/*
 * Robolectric tests for the cart and checkout path. Items go into the shared CartManager, the cart
 * screen is checked for rows, totals and quantity changes, and placing an order must produce a
 * checkout at the shop with the expected line items. The payment web view must handle back presses
 * and clear the cart on its thank-you page. A fresh CartManager is used to check that changes are
 * kept beyond one instance. The shared cart is emptied after every test.
 */
package ie.zenbeza.zenbeza

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.shopify.buy3.Storefront.*
import com.shopify.graphql.support.ID
import ie.zenbeza.zenbeza.activities.*
import ie.zenbeza.zenbeza.models.CartItem
import ie.zenbeza.zenbeza.shopify.*
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class CartPaymentTest {
    private val cart = CartManager.sharedInstance

    /**
     * waitUntil with an always-true condition lets work already posted to the main looper run
     * before the next test.
     */
    @After
    fun reset() = cart.emptyCart().also { waitUntil { true } }

    /**
     * The result of shopVariants is discarded. item reads p.variants.edges, so the product's
     * variants must be loaded first.
     */
    private fun canvas(): Product = shopProduct("Prints", "Canvas Print").also { shopVariants(it) }

    /**
     * Passing v swaps the variant but keeps the preview URL of the variant at index.
     */
    private fun item(p: Product, index: Int, quantity: Int, v: ProductVariant = p.variants.edges[index].node) =
        CartItem(p, v, p.variants.edges[index].node.image.originalSrc, arrayListOf("https://dl/p.jpg"), quantity)

    private fun openCart(): CartActivity {
        val home = buildActivity(HomeScreenActivity::class.java).setup().get()
        // The cart button is only tapped once the home screen's busy indicator is gone.
        waitUntil { home.visibleHud == null }
        home.findViewById<Button>(R.id.cartButton).performClick()
        return startedActivity(home, CartActivity::class.java)
    }

    private fun rows(cart: CartActivity) = cart.findViewById<RecyclerView>(R.id.cartItemRecyclerView).let { List(it.childCount, it::getChildAt) }

    private fun texts(row: View) = listOf(R.id.title, R.id.subtitle, R.id.quantityLabel, R.id.subtotal).map { row.findViewById<TextView>(it).text.toString() }

    private fun click(view: View, id: Int) = view.findViewById<Button>(id).performClick()

    private fun placeOrder(cart: CartActivity): PaymentActivity {
        click(cart.window.decorView, R.id.placeOrderButton)
        waitUntil { shadowOf(cart).peekNextStartedActivity() != null }
        return startedActivity(cart, PaymentActivity::class.java)
    }

    @Test
    fun cartListsChangesKeepsAndOrders() {
        val canvas = canvas()
        cart.addCartItem(item(canvas, 0, 2))
        cart.addCartItem(item(canvas, 3, 1))
        val screen = openCart()
        val total = screen.findViewById<TextView>(R.id.totalCostValue)
        waitUntil {
            rows(screen).size == 2 && rows(screen).all { it.findViewById<ImageView>(R.id.previewImage).drawable != null }
        }
        // The first row is variant 0 at €29.00 × 2 = €58.00. The total of €110.00 leaves €52.00
        // for variant 3.
        assertEquals(listOf("Canvas Print", "30x40 / Matte", "Quantity: 2", "€58.00") to "€110.00", texts(rows(screen)[0]) to total.text)

        click(rows(screen)[1], R.id.incrementQuantity)
        waitUntil { texts(rows(screen)[1])[2] == "Quantity: 2" }
        // Two decrements take the first row from 2 to 0, which removes it, so one row remains.
        // That row is variant 3 × 2 = €104.00, which is now the whole total.
        repeat(2) { click(rows(screen)[0], R.id.decrementQuantity) }
        waitUntil { rows(screen).size == 1 }
        assertEquals(listOf("Canvas Print", "40x60 / Gloss", "Quantity: 2", "€104.00") to "€104.00", texts(rows(screen)[0]) to total.text)
        // A new CartManager reads back the changed quantities, so the changes outlive the screen's
        // instance.
        assertEquals(listOf("40x60 / Gloss" to 2), CartManager().cartItems().map { it.variant.title to it.quantity })

        val checkout = placeOrder(screen).intent.getSerializableExtra("checkout") as Checkout
        // Asks the shop for the checkout's line items directly, requesting only the attribute
        // keys, not their values.
        val query = "{node(id:\"${checkout.id}\"){...on Checkout{lineItems(first:9){edges{node{quantity variant{id} customAttributes{key}}}}}}}"
        val atShop = OkHttpClient().newCall(Request.Builder().url("https://your-shop.myshopify.com/api/graphql").header("X-Shopify-Storefront-Access-Token", "t")
            .post(query.toRequestBody(null)).build()).execute().body!!.string()
        val keys = listOf("image-preview", "image-composite", "edit-photo1", "image-name").joinToString(",") { "{\"key\":\"_$it\"}" }
        // The shop's reply is the failure message. The checkout must hold one line with quantity
        // 2, variant 3's id, and the four attribute keys in this order.
        assertTrue(atShop, atShop.contains("[{\"node\":{\"quantity\":2,\"variant\":{\"id\":\"${canvas.variants.edges[3].node.id}\"},\"customAttributes\":[$keys]}}]"))

        // A variant whose id is not a valid global id makes createCart fail. The shop's error must
        // appear as a toast, and the busy indicator must go away.
        cart.addCartItem(item(canvas, 0, 1, ProductVariant().apply { id = ID("x"); price = BigDecimal.ONE }))
        click(screen.window.decorView, R.id.placeOrderButton)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid global id 'x'" && screen.visibleHud == null }
        click(screen.window.decorView, R.id.continueShopping)
        assertTrue(screen.isFinishing)
    }

    /**
     * A minimal main-frame GET request, enough to pass to shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test
    fun aClosedCartNoLongerFollowsCartUpdates() {
        cart.addCartItem(item(canvas(), 0, 1))
        // The screen is destroyed before the second item is added. Its total must stay at the
        // first item's €29.00, so a destroyed cart screen ignores later cart updates.
        val closed = buildActivity(CartActivity::class.java).setup().destroy().get()
        cart.addCartItem(item(canvas(), 3, 1))
        waitUntil { true }
        assertEquals("€29.00", closed.findViewById<TextView>(R.id.totalCostValue).text.toString())
    }

    @Test
    fun paymentCompletesOnThankYou() {
        cart.addCartItem(item(canvas(), 1, 1))
        val payment = placeOrder(openCart())
        // A second screen with no web history finishes on back.
        assertTrue(buildActivity(PaymentActivity::class.java, payment.intent).setup().get().apply { onBackPressed() }.isFinishing)
        val view = payment.findViewById<WebView>(R.id.webview)
        val web = shadowOf(view)
        val url = web.lastLoadedUrl
        assertTrue(url, url.startsWith("https://your-shop.myshopify.com/checkouts/"))
        web.pushEntryToHistory(url)
        // Moving to the shipping step and pushing it into the history gives back something to
        // undo. Back then goes back once in the web view: the screen does not finish and the cart
        // keeps its item.
        web.webViewClient.shouldOverrideUrlLoading(view, request("$url?step=shipping"))
        web.pushEntryToHistory("$url?step=shipping")
        payment.onBackPressed()
        assertEquals(listOf(1, false, 1), listOf(web.goBackInvocations, payment.isFinishing, cart.itemCount()))

        web.webViewClient.shouldOverrideUrlLoading(view, request("$url/thank_you"))
        // Reaching the thank-you URL loads it and empties the cart.
        assertEquals("$url/thank_you" to 0, web.lastLoadedUrl to cart.itemCount())
        payment.onBackPressed()
        val home = shadowOf(payment).nextStartedActivity
        // Back after payment opens the home screen with exactly FLAG_ACTIVITY_CLEAR_TOP, since the
        // flags are compared for equality.
        assertEquals(HomeScreenActivity::class.java.name to Intent.FLAG_ACTIVITY_CLEAR_TOP, home.component!!.className to home.flags)
    }

    @Test
    fun cartSubtotalAndQuantityRules() {
        val manager = CartManager()
        for ((price, n) in listOf("12.50" to 3, "4.25" to 1)) manager.addCartItem(CartItem(Product(), ProductVariant().apply { this.price = BigDecimal(price) }, "", arrayListOf(), n))
        manager.incrementQuantity(1)
        // 12.50 × 3 + 4.25 × 2 after the increment = 46.0, over 3 + 2 = 5 items.
        assertEquals(46.0 to 5, manager.subtotal() to manager.itemCount())
        // Index 1 goes from 2 to 1 to 0 and is removed, leaving only the item with quantity 3.
        repeat(2) { manager.decrementQuantity(1) }
        assertEquals(listOf(3), CartManager().cartItems().map { it.quantity })
    }

    @Test
    fun createCartQueryAttributes() {
        val preview = "https://p/7/preview.jpg"
        val item = { type: String, photos: ArrayList<String> ->
            CartItem(Product().apply { productType = type; title = "A $type" }, ProductVariant().apply { id = ID(type); title = "30x40" }, preview, photos, 2)
        }
        val query = ClientQuery.queryForCreateCart(arrayListOf(item("Artworks", arrayListOf("x")), item("Collage", arrayListOf("p/1", "p/2")))).toString()
        // The composite URL is the preview URL with preview.jpg replaced by composite.jpg.
        val images = "{key:\"_image-preview\",value:\"$preview\"},{key:\"_image-composite\",value:\"${preview.replace("preview.jpg", "composite.jpg")}\"}"
        // Both items carry the two image attributes. Only the collage adds one _edit-photoN per
        // photo, counted from 1, and an _image-name made of the product title and the variant
        // title. The other product's photo "x" does not appear.
        assertTrue(query, query.contains("lineItems:[{quantity:2,variantId:\"Artworks\",customAttributes:[$images]},{quantity:2,variantId:\"Collage\"," +
            "customAttributes:[$images,{key:\"_edit-photo1\",value:\"p/1\"},{key:\"_edit-photo2\",value:\"p/2\"},{key:\"_image-name\",value:\"A Collage 30x40\"}]}]"))
    }
}
