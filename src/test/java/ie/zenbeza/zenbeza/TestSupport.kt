package ie.zenbeza.zenbeza

import android.app.Activity
import android.content.Intent
import android.os.Looper

import com.shopify.buy3.Storefront

import ie.zenbeza.zenbeza.shopify.ShopifyClient

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * Runs the main looper, letting background work (network, AsyncTask, Picasso) post back, until
 * the condition holds or the time is up. The clock moves on with it, so that delayed messages
 * (Picasso's batched completions) are delivered.
 */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        assertTrue("condition not met in time", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * The activity the given one started last, created and resumed as Android would.
 */
fun <T : Activity> startedActivity(from: Activity, type: Class<T>): T {
    val intent: Intent = shadowOf(from).nextStartedActivity
    assertTrue("expected ${type.simpleName}, got ${intent.component?.className}", intent.component?.className == type.name)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * A product as the shop lists it in the titled collection, fetched through ShopifyClient.
 */
fun shopProduct(collection: String, title: String): Storefront.Product {
    val client = ShopifyClient.sharedClient()
    var found: Storefront.Product? = null
    client.fetchCollections { all, _ ->
        client.fetchProducts(all.first { it.title == collection }) { products, _ -> found = products.first { it.title == title } }
    }
    waitUntil { found != null }
    return found!!
}

/**
 * Fetches the product's variants onto it, as Order Now does, and returns them.
 */
fun shopVariants(product: Storefront.Product): List<Storefront.ProductVariant> {
    var done = false
    ShopifyClient.sharedClient().fetchVariants(product) { _, _ -> done = true }
    waitUntil { done }
    return product.variants.edges.map { it.node }
}
