/*
 * Robolectric tests that walk the browsing screens: the collection list, a collection's products,
 * the product details, the option screens, and the routing to each product's next step. Data
 * arrives asynchronously, so await turns callback APIs into return values and rows waits until the
 * list rows and their images are in place before asserting. Screens are opened either with
 * Robolectric.buildActivity or from the intent a click started, through startedActivity.
 */
package ie.zenbeza.zenbeza

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.shopify.buy3.Storefront
import com.squareup.picasso.Picasso

import ie.zenbeza.zenbeza.activities.CollectionsListActivity
import ie.zenbeza.zenbeza.activities.ImageSelectionActivity
import ie.zenbeza.zenbeza.activities.ProductDetailsActivity
import ie.zenbeza.zenbeza.activities.ProductOptionsActivity
import ie.zenbeza.zenbeza.activities.ProductsListActivity
import ie.zenbeza.zenbeza.helpers.ProductOptionsHelpers
import ie.zenbeza.zenbeza.shopify.ShopifyClient
import ie.zenbeza.zenbeza.shopify.cleanId

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    /**
     * A getter, so each use calls sharedClient and gets the same shared instance.
     */
    private val client get() = ShopifyClient.sharedClient()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clears Picasso's private static singleton by reflection before each test, so the next use
     * builds a fresh instance instead of reusing one from an earlier test.
     */
    @Before
    fun newPicasso() = Picasso::class.java.getDeclaredField("singleton").run { isAccessible = true; set(null, null) }

    /**
     * Polls until the callback has stored a non-null value. It therefore only suits callbacks that
     * deliver non-null results, which is why callers pass Unit rather than nothing.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        waitUntil { result != null }
        return result!!
    }

    /**
     * The error is ignored. The list handed back may hold only part of the data, since fetchPages
     * passes the items gathered so far even on error.
     */
    private fun collections() = await<List<Storefront.Collection>> { done -> client.fetchCollections { c, _ -> done(c) } }

    /**
     * One products fetch per collection, in collection order, flattened into one list. A product
     * in several collections appears more than once, and first picks its earliest copy.
     */
    private fun products() = collections().flatMap { c -> await<List<Storefront.Product>> { done -> client.fetchProducts(c) { p, _ -> done(p) } } }

    private fun details(product: Storefront.Product) =
        Robolectric.buildActivity(ProductDetailsActivity::class.java, ProductDetailsActivity.newIntent(app, product)).setup().get()

    /**
     * Null while the row's image has not loaded yet.
     */
    private fun image(row: View) = row.findViewById<ImageView>(R.id.itemImage).drawable as BitmapDrawable?

    private fun rows(activity: Activity, id: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(id)
        // Only the children the RecyclerView has laid out are checked. Each must have a drawable
        // before the rows are returned.
        waitUntil { list.childCount > 0 && (0 until list.childCount).all { image(list.getChildAt(it)) != null } }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.itemName).text.toString() }

    /**
     * The options screen receives its variants as a serialized ArrayList under the variants key.
     */
    private fun variants(intent: Intent) = (intent.getSerializableExtra("variants") as ArrayList<*>).map { it as Storefront.ProductVariant }

    /**
     * Waits for the click to start an activity and then builds that activity from its intent.
     */
    private fun orderNow(details: ProductDetailsActivity): ProductOptionsActivity {
        details.findViewById<Button>(R.id.orderNow).performClick()
        waitUntil { shadowOf(details).peekNextStartedActivity() != null }
        return startedActivity(details, ProductOptionsActivity::class.java)
    }

    @Test
    fun collectionsListEveryCollectionWithImageAndATapOpensItsProducts() {
        val list = Robolectric.buildActivity(CollectionsListActivity::class.java).setup().get()
        val rows = rows(list, R.id.collectionsRecyclerView)
        // The third row is tapped, and the started screen's title must match that row's name.
        assertEquals(listOf("Collages", "Gifts", "Prints"), names(rows))
        rows[2].performClick()
        assertEquals("Prints", startedActivity(list, ProductsListActivity::class.java).title)
    }

    @Test
    fun productsListTheCollectionsProductsAndATapOpensDetails() {
        val prints = collections().first { it.title == "Prints" }
        val list = Robolectric.buildActivity(ProductsListActivity::class.java, ProductsListActivity.newIntent(app, prints)).setup().get()
        val rows = rows(list, R.id.productsRecyclerView)
        assertEquals(listOf("Canvas Print", "Photo Tiles"), names(rows))
        rows[1].performClick()
        assertEquals("Photo Tiles", startedActivity(list, ProductDetailsActivity::class.java).title)
    }

    @Test
    fun detailsShowBannerPriceDescriptionAndReviewsAndOrderNowOpensTheFirstOption() {
        val details = details(products().first { it.title == "Canvas Print" })
        val banner = details.findViewById<RecyclerView>(R.id.topBanner)
        fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
        // The banner images and the review count both arrive asynchronously, so the test waits for
        // both before asserting.
        waitUntil { banner.childCount > 0 && image(banner.getChildAt(0)) != null && text(R.id.reviewCountLabel) == "2 Reviews" }
        assertEquals(3, banner.adapter!!.itemCount)
        assertEquals("From €29.00", text(R.id.priceLabel))
        assertEquals("Your photo printed on cotton canvas and stretched over a pine frame.", text(R.id.descriptionLabel).lines().first())
        // Four visible stars and a hidden fifth one mean a displayed rating of 4.
        val stars = listOf(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5).map { details.findViewById<View>(it).visibility }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), stars)
        val options = orderNow(details)
        assertEquals("Select Size", options.title)
        val variants = variants(options.intent)
        // cleanId keeps the number after the last slash of each variant's decoded global id.
        assertEquals(listOf("1101", "1102", "1103", "1104"), variants.map { it.cleanId() })
        assertTrue(variants.all { it.selectedOptions.size == 2 && it.image.transformedSrc != null })
    }

    @Test
    fun optionsListOneRowPerValueWithItsImageAndATapNarrowsTheVariants() {
        // The assets must be downloaded first, because the option rows and the asset helper below
        // read those files from filesDir.
        await<Unit> { done -> ProductOptionsHelpers.downloadAssets { done(Unit) } }
        // Decodes filesDir/assets/option_<name>.png for a pixel-by-pixel comparison with sameAs.
        fun asset(name: String) = File(app.filesDir, "assets/option_$name.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val sizes = orderNow(details(products().first { it.title == "Canvas Print" }))
        val sizeRows = rows(sizes, R.id.productsOptionsRecyclerView)
        assertEquals(listOf("30x40cm - €29.00", "40x60cm - €45.00"), names(sizeRows))
        assertTrue(image(sizeRows[0])!!.bitmap.sameAs(asset("size_30x40")) && image(sizeRows[1])!!.bitmap.sameAs(asset("size_40x60")))
        sizeRows[0].performClick()
        val finishes = startedActivity(sizes, ProductOptionsActivity::class.java)
        // Picking the first size keeps two variants. They share a size and differ in finish, so
        // the next screen asks for the finish.
        assertEquals("Select Finish" to listOf("1101", "1102"), finishes.title to variants(finishes.intent).map { it.cleanId() })
        val finishRows = rows(finishes, R.id.productsOptionsRecyclerView)
        assertEquals(listOf("Matte - €29.00", "Gloss - €34.00"), names(finishRows))
        assertTrue(image(finishRows[0])!!.bitmap.sameAs(asset("finish_canvas_print_matte")))
        // This row is checked against a single ARGB pixel at (100, 100) instead of an asset.
        assertEquals(0xFFC0392B.toInt(), image(finishRows[1])!!.bitmap.getPixel(100, 100))
        finishRows[1].performClick()
        // Once every option is chosen, the next screen is image selection, which gets the one
        // variant left.
        val next = shadowOf(finishes).nextStartedActivity
        assertEquals(ImageSelectionActivity::class.java.name, next.component!!.className)
        assertEquals("1102", (next.getSerializableExtra("variant") as Storefront.ProductVariant).cleanId())

        val amounts = orderNow(details(products().first { it.title == "Gift Card" })).findViewById<RecyclerView>(R.id.productsOptionsRecyclerView)
        waitUntil { amounts.childCount == 3 && image(amounts.getChildAt(0)) != null }
        assertEquals(listOf("25 - €25.00", "50 - €50.00", "100 - €100.00"), names(List(3, amounts::getChildAt)))
        // The third amount row has no image, so its drawable stays null.
        assertNull(image(amounts.getChildAt(2)))
    }

    @Test
    fun nextStepSkipsOptionsThatNoLongerDifferThenOpensTheProductsOwnStep() {
        val products = products()
        // Filters the product's variants by clean id, where no ids means all of them. It then asks
        // getNextStepViewController for the intent and returns the activity's simple name,
        // followed by the key extra when one is set.
        fun next(title: String, key: String?, vararg ids: String): String {
            val product = products.first { it.title == title }
            val variants = ArrayList(shopVariants(product).filter { ids.isEmpty() || it.cleanId() in ids })
            val intent = ProductOptionsHelpers.getNextStepViewController(app, key, variants, product)
            return intent.component!!.className.substringAfterLast('.') + (intent.getStringExtra("key")?.let { " $it" } ?: "")
        }
        // Starting from no key with two variants that share a Size but differ in Finish, Size is
        // skipped and routing stops at Finish.
        assertEquals("ProductOptionsActivity Finish", next("Canvas Print", null, "1101", "1102"))
        assertEquals("ProductOptionsActivity Layout", next("Photo Tiles", null))
        // After Layout, a single variant has no option left that differs, so routing falls through
        // to the product's own step.
        assertEquals("ImageSelectionActivity", next("Photo Tiles", "Layout", "1202"))
        assertEquals("ImageSelectionActivity", next("Custom Collage", null))
        assertEquals("ExpressCollageOptionsActivity", next("Express Collage", "Size", "1302"))
        // Premade products go straight to the preview, without choosing photos.
        assertEquals("ProductPreviewActivity", next("Wild Atlantic Print", "Size", "1501"))
        assertEquals("ProductPreviewActivity", next("Gift Card", "Amount", "1602"))
    }
}
