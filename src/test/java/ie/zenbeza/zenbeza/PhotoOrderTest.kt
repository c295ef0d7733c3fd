/*
 * Walks photo orders through the app's screens under Robolectric. It covers the express collage
 * flow from product details to the cart, the number of image slots the selection screen offers per
 * product and layout, error toasts from the layout and preview steps, and a photo taken from the
 * gallery or a local folder, cropped, uploaded and its link posted. The private helpers replay the
 * gallery picker and the crop screen by feeding their results back into the calling activity.
 * MediaStoreStandIn answers media queries with the one JPEG the test wrote. Tests share the
 * CartManager and ObservingService singletons, so reset removes the link receiver and empties the
 * cart after each test.
 */
package ie.zenbeza.zenbeza

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dropbox.core.DbxHost
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2
import com.shopify.buy3.Storefront

import com.theartofdev.edmodo.cropper.CropImageActivity

import ie.zenbeza.zenbeza.activities.BaseActivity
import ie.zenbeza.zenbeza.activities.CartActivity
import ie.zenbeza.zenbeza.activities.ExpressCollageOptionsActivity
import ie.zenbeza.zenbeza.activities.HomeScreenActivity
import ie.zenbeza.zenbeza.activities.ImageFileSelectionActivity
import ie.zenbeza.zenbeza.activities.ImageSelectionActivity
import ie.zenbeza.zenbeza.activities.ImageSourceSelectionActivity
import ie.zenbeza.zenbeza.activities.ProductDetailsActivity
import ie.zenbeza.zenbeza.activities.ProductOptionsActivity
import ie.zenbeza.zenbeza.activities.ProductPreviewActivity
import ie.zenbeza.zenbeza.datasources.LocalDataSource
import ie.zenbeza.zenbeza.helpers.NotificationHelpers.imageSelectedNotification
import ie.zenbeza.zenbeza.shopify.CartManager
import ie.zenbeza.zenbeza.utilities.ObservingService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoOrderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds links posted under imageSelectedNotification, filled by linkReceiver once observeLinks
     * registers it.
     */
    private val links = ArrayList<String>()
    private val linkReceiver = object : BroadcastReceiver() {
        // The "object" extra is the posted link; !! fails the test if a notification carries none.
        override fun onReceive(context: Context, intent: Intent) { links.add(intent.getStringExtra("object")!!) }
    }

    @After
    fun reset() {
        ObservingService.sharedService().removeObserver(app, linkReceiver)
        CartManager.sharedInstance.emptyCart()
    }

    @Test
    fun expressCollageGoesFromOrderNowThroughLayoutsPhotosAndPreviewToTheCart() {
        // The grant comes first so the image source screen lists its sources at once; the gallery
        // test shows that without the grant the list has no adapter until the permission result
        // arrives.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val details = Robolectric.buildActivity(ProductDetailsActivity::class.java,
            ProductDetailsActivity.newIntent(app, shopProduct("Collages", "Express Collage"))).setup().get()
        details.findViewById<View>(R.id.orderNow).performClick()
        // The next screen's intent may not be queued straight after the click, so the test waits
        // for one.
        waitUntil { shadowOf(details).peekNextStartedActivity() != null }
        val sizes = startedActivity(details, ProductOptionsActivity::class.java)
        // Row 0 is the first size; the cart item later shows it as 30x40.
        row(sizes.findViewById(R.id.productsOptionsRecyclerView), 0).performClick()
        val layouts = startedActivity(sizes, ExpressCollageOptionsActivity::class.java)
        val list = layouts.findViewById<RecyclerView>(R.id.expressOptionsRecyclerView)
        waitUntil { list.adapter!!.itemCount > 0 }
        assertEquals(listOf("Duo", "Grid of 4", "Feature and 4"), (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.itemName) })
        row(list, 0).performClick()
        val selection = startedActivity(layouts, ImageSelectionActivity::class.java)
        assertEquals("PLEASE SELECT 2 IMAGES", text(selection.window.decorView, R.id.headerLabel))
        val grid = selection.findViewById<RecyclerView>(R.id.imageGridView)
        // Slot 0 gets a red photo and slot 1 a blue one, so the composite can show which photo
        // went into which cell.
        for ((slot, colour) in listOf(Color.RED, Color.BLUE).withIndex()) {
            row(grid, slot).performClick()
            val source = startedActivity(selection, ImageSourceSelectionActivity::class.java)
            pickFromGallery(source, Uri.fromFile(photo(colour)))
            // A slot counts as filled once its select label is hidden, and the source screen must
            // have finished after handing over its image.
            waitUntil { source.isFinishing && row(grid, slot).findViewById<View>(R.id.selectImageLabel).visibility == View.INVISIBLE }
        }
        selection.findViewById<View>(R.id.editImagesButton).performClick()
        val preview = startedActivity(selection, ProductPreviewActivity::class.java)
        // The preview is ready when the HUD is gone and an image has been set.
        waitUntil { preview.visibleHud == null && preview.findViewById<ImageView>(R.id.previewImage).drawable != null }
        preview.findViewById<View>(R.id.addToCartButton).performClick()
        // Adding to the cart must start the cart screen first and then the home screen.
        startedActivity(preview, CartActivity::class.java)
        assertEquals(HomeScreenActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)
        val item = CartManager.sharedInstance.cartItems().single()
        assertEquals(listOf("Express Collage", "30x40", 1), listOf(item.product.title, item.variant.title, item.quantity))
        // Duo's cells are 900x800 over 900x400: each photo is cropped to its cell, and the preview draws them there
        assertEquals(listOf(360 to 320, 360 to 160), item.imageURLs.map { size(ImageIO.read(URL(it))) })
        // The composite sits under the same path as the preview, with composite.jpg in place of
        // preview.jpg.
        val composite = ImageIO.read(URL(item.imagePreviewURL.replace("preview.jpg", "composite.jpg")))
        // Sampling x=200 at y=200 and at y=1000 hits the top cell (0 to 800) and the bottom cell
        // (800 to 1200). A pixel counts as red when its red byte exceeds its blue byte, which
        // tolerates JPEG colour shifts.
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(200, 1000).map { y ->
            composite.getRGB(200, y).let { if ((it shr 16 and 0xff) > (it and 0xff)) Color.RED else Color.BLUE } })
    }

    @Test
    fun theServicesErrorsShowAsToasts() {
        val tiles = shopProduct("Prints", "Photo Tiles")
        val layouts = Robolectric.buildActivity(ExpressCollageOptionsActivity::class.java,
            ExpressCollageOptionsActivity.newIntent(app, tiles, shopVariants(tiles).first())).setup().get()
        // The layout request for Photo Tiles' first variant must end with the HUD gone, a toast
        // saying no layouts exist and an empty list.
        waitUntil { layouts.visibleHud == null }
        assertEquals("No collage layouts for this size", ShadowToast.getTextOfLatestToast())
        assertEquals(0, layouts.findViewById<RecyclerView>(R.id.expressOptionsRecyclerView).adapter!!.itemCount)
        val canvas = shopProduct("Prints", "Canvas Print")
        val preview = Robolectric.buildActivity(ProductPreviewActivity::class.java, ProductPreviewActivity.newIntent(app, canvas,
            shopVariants(canvas).first(), arrayListOf("https://www.dropbox.com/s/none/none.jpg?dl=1"), null)).setup().get()
        waitUntil { preview.visibleHud == null }
        assertEquals("Could not fetch image", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun slotsFollowTheLayoutOptionOrUpTo30ForACustomCollageAndTheButtonChecksTheCount() {
        val tiles = shopProduct("Prints", "Photo Tiles")
        val variants = shopVariants(tiles)
        // Variants whose titles start with the layout give that many slots: 2x2 gives 4 and 1x3
        // gives 3.
        for ((layout, count) in listOf("2x2" to 4, "1x3" to 3)) {
            val tile = selection(tiles, variants.first { it.title.startsWith(layout) })
            assertEquals(listOf("PLEASE SELECT $count IMAGES", "Photo Tiles\nLayout: $layout\nSize: 20x20cm"),
                listOf(text(tile, R.id.headerLabel), text(tile, R.id.orderDetails)))
            val grid = tile.findViewById<RecyclerView>(R.id.imageGridView)
            assertEquals(count, grid.adapter!!.itemCount)
            // Filling only slot 1 hides just that slot's label, so the button must refuse the
            // order and name the required count.
            chooseImage(tile, grid, 1)
            assertEquals((0 until count).map { if (it == 1) View.INVISIBLE else View.VISIBLE },
                (0 until count).map { row(grid, it).findViewById<View>(R.id.selectImageLabel).visibility })
            tile.findViewById<View>(R.id.editImagesButton).performClick()
            assertEquals("Please select $count images", ShadowToast.getTextOfLatestToast())
        }
        val canvas = shopProduct("Prints", "Canvas Print")
        // A single-image product asks for its one image in the singular, both in the header and in
        // the refusal toast.
        val single = selection(canvas, shopVariants(canvas).first())
        assertEquals(listOf("PLEASE SELECT 1 IMAGE", "Canvas Print\nSize: 30x40cm\nFinish: Matte"),
            listOf(text(single, R.id.headerLabel), text(single, R.id.orderDetails)))
        single.findViewById<View>(R.id.editImagesButton).performClick()
        assertEquals("Please select an image", ShadowToast.getTextOfLatestToast())

        // Passing null picks the product's first variant; a Custom Collage offers 30 slots.
        val custom = selection(shopProduct("Collages", "Custom Collage"), null)
        assertEquals("PLEASE SELECT UP TO 30 IMAGES", text(custom, R.id.headerLabel))
        val grid = custom.findViewById<RecyclerView>(R.id.imageGridView)
        assertEquals(30, grid.adapter!!.itemCount)
        // With no image chosen the button refuses with the up-to-30 toast; one chosen image, in
        // slot 4, is enough to open the preview.
        custom.findViewById<View>(R.id.editImagesButton).performClick()
        assertEquals("Please select up to 30 images", ShadowToast.getTextOfLatestToast())
        val link = chooseImage(custom, grid, 4)
        custom.findViewById<View>(R.id.editImagesButton).performClick()
        val preview = startedActivity(custom, ProductPreviewActivity::class.java)
        // Only the filled slot's link is passed on, under the "images" extra.
        assertEquals(arrayListOf(link), preview.intent.getStringArrayListExtra("images"))
        // The custom collage preview shows no HUD and shows its collage label.
        assertEquals(null to View.VISIBLE, preview.visibleHud to preview.findViewById<View>(R.id.collageLabel).visibility)
        assertEquals("Your 30x40 Custom Collage", text(preview, R.id.headerLabel))
        waitUntil { preview.findViewById<ImageView>(R.id.previewImage).drawable != null }
    }

    @Test
    fun theGalleryIsListedOnceThePermissionIsGrantedThenItsImageIsCroppedToThePrintUploadedAndItsLinkPosted() {
        val canvas = shopProduct("Prints", "Canvas Print")
        val intent = ImageSourceSelectionActivity.newIntent(app, canvas, shopVariants(canvas).first(), 0)
        val source = Robolectric.buildActivity(ImageSourceSelectionActivity::class.java, intent).setup().get()
        // Before the grant the source list has no adapter, and the screen has asked only for read
        // access to storage.
        assertNull(source.findViewById<ExpandableListView>(R.id.imageSourceListView).expandableListAdapter)
        val asked = shadowOf(source).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // Replaying the permission result as granted lets the screen build its source list.
        source.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").image = photo(Color.GREEN)
        observeLinks()
        pickFromGallery(source, Uri.parse("content://media/external/images/media/1"))
        waitUntil { links.isNotEmpty() && source.isFinishing }
        // The 360x360 square photo must come out cropped to 270x360 for the first canvas variant.
        assertUploaded(links.single(), 270 to 360)
    }

    @Test
    fun theDataSourceGridShowsTheMediaStoreImageAndATapCropsUploadsAndPostsIt() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").image = photo(Color.GREEN)
        observeLinks()
        val canvas = shopProduct("Prints", "Canvas Print")
        val screen = Robolectric.buildActivity(ImageFileSelectionActivity::class.java, ImageFileSelectionActivity.newIntent(app, canvas,
            shopVariants(canvas).first { it.title == "40x60 / Matte" }, 0, null, LocalDataSource(app, "", "Camera", "7"))).setup().get()
        val grid = screen.findViewById<GridView>(R.id.imageGridView)
        assertEquals(1, grid.adapter.count)
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        crop(screen)
        waitUntil { links.isNotEmpty() && screen.isFinishing }
        // The 40x60 variant must crop the 360x360 photo to 240x360.
        assertUploaded(links.single(), 240 to 360)
    }

    @Test
    fun aFailedUploadEndsTheBusyIndicatorAndSaysWhyOnBothSourceScreens() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").image = photo(Color.GREEN)
        // No network reaches these hosts, so every upload fails.
        (app as TCWApplication).dropboxClient = DbxClientV2(DbxRequestConfig.newBuilder("test").build(), "token",
            DbxHost("offline.invalid", "offline.invalid", "offline.invalid", "offline.invalid"))
        val canvas = shopProduct("Prints", "Canvas Print")
        val variant = shopVariants(canvas).first()
        // Waits until the running total of toasts reaches the given count, 1 after the first
        // screen and 2 after the second. Then it requires the latest toast to start with "Error:
        // ", the HUD to be gone and the screen to stay open.
        fun assertFailed(screen: BaseActivity, toasts: Int) {
            waitUntil { ShadowToast.shownToastCount() == toasts }
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "))
            assertEquals(null to false, screen.visibleHud to screen.isFinishing)
        }
        val source = Robolectric.buildActivity(ImageSourceSelectionActivity::class.java, ImageSourceSelectionActivity.newIntent(app, canvas, variant, 0)).setup().get()
        pickFromGallery(source, Uri.parse("content://media/external/images/media/1"))
        assertFailed(source, 1)
        val files = Robolectric.buildActivity(ImageFileSelectionActivity::class.java, ImageFileSelectionActivity.newIntent(app, canvas,
            variant, 0, null, LocalDataSource(app, "", "Camera", "7"))).setup().get()
        val grid = files.findViewById<GridView>(R.id.imageGridView)
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        crop(files)
        assertFailed(files, 2)
    }

    /**
     * Opens the image selection screen for the product, using its first variant when none is
     * given.
     */
    private fun selection(product: Storefront.Product, variant: Storefront.ProductVariant?) = Robolectric.buildActivity(ImageSelectionActivity::class.java,
        ImageSelectionActivity.newIntent(app, product, variant ?: shopVariants(product).first())).setup().get()

    /** Taps the slot, and answers for the image source screen it opens as that screen does, with a link. */
    private fun chooseImage(screen: Activity, grid: RecyclerView, slot: Int): String {
        row(grid, slot).performClick()
        val next = shadowOf(screen).nextStartedActivity
        // The slot's click must start the image source screen with the slot index in its
        // "position" extra.
        assertEquals(ImageSourceSelectionActivity::class.java.name to slot, next.component!!.className to next.getIntExtra("position", -1))
        val link = "https://www.dropbox.com/s/slot$slot/photo.jpg?dl=1"
        // Posting the link directly, as the source screen would, fills the slot without running
        // that screen.
        ObservingService.sharedService().postNotification(app, imageSelectedNotification, link)
        waitUntil { row(grid, slot).findViewById<View>(R.id.selectImageLabel).visibility == View.INVISIBLE }
        return link
    }

    private fun pickFromGallery(source: Activity, image: Uri) {
        val list = source.findViewById<ExpandableListView>(R.id.imageSourceListView)
        // Lays the list out at a fixed 1080x1920 so its rows exist; child 1 must be the Photo
        // Gallery row.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals("Photo Gallery", (list.getChildAt(1) as TextView).text.toString())
        list.performItemClick(list.getChildAt(1), 1, 0)
        val picker = shadowOf(source).nextStartedActivityForResult
        // The picker intent wraps an ACTION_GET_CONTENT intent in its EXTRA_INTENT, so that inner
        // intent's action is what gets checked.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The chosen URI is returned as the picker's result; the screen must then queue a crop
        // request, which crop answers.
        shadowOf(source).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        crop(source)
    }

    /**
     * Builds the crop screen from the queued request and returns its result code and intent to the
     * caller, as if the user accepted the crop as first shown.
     */
    private fun crop(screen: Activity) {
        val request = shadowOf(screen).nextStartedActivityForResult
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get())
        shadowOf(screen).receiveResult(request.intent, cropper.resultCode, cropper.resultIntent)
    }

    /**
     * A link passes when it ends in ?dl=1 and the file named by its last path segment sits under
     * /CanvasWorksDev/ in the app's Dropbox, with both that file and the link's download at the
     * given size. For example, .../s/abc/photo.jpg?dl=1 maps to /CanvasWorksDev/photo.jpg.
     */
    private fun assertUploaded(link: String, size: Pair<Int, Int>) {
        assertTrue(link, link.endsWith("?dl=1"))
        val path = "/CanvasWorksDev/" + link.substringAfterLast('/').substringBefore('?')
        assertEquals(size, size(ImageIO.read(TCWApplication.dropbox().files().download(path).inputStream)))
        assertEquals(size, size(ImageIO.read(URL(link))))
    }

    private fun observeLinks() = ObservingService.sharedService().addObserver(app, imageSelectedNotification, linkReceiver)

    /**
     * Writes a solid 360x360 JPEG of the colour to the files directory, named by the colour's int
     * value, and returns the file.
     */
    private fun photo(colour: Int) = File(app.filesDir, "photo$colour.jpg").also { file ->
        file.outputStream().use { Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    private fun size(image: java.awt.image.BufferedImage) = image.width to image.height

    private fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Measures and lays out the list 20000 pixels tall so that distant rows also get view holders;
     * !! fails if the position still has none.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(20000, EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}

/** The device's media store: one image, id 1 in the folder (bucket) 7, at the file the test wrote. */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Must be set before any query or openFile call; query fails through !! when it is null.
     */
    var image: File? = null

    override fun onCreate() = true

    /**
     * Returns the single row when no selection arguments are given. Otherwise the column named by
     * the selection's first word must equal the one argument. For example, "bucket_id = ?" with
     * ["7"] keeps the row, while ["8"] returns an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("_id", "bucket_id", "_data")).apply {
            val row = arrayOf<Any?>("1", "7", image!!.path)
            if (args == null || row[columnNames.indexOf(selection!!.substringBefore(" "))] == args.single()) addRow(row)
        }

    /**
     * Opens the photo read-only whatever the URI, so every image URI reads the same file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "image/jpeg"

    /**
     * Writes are not supported: insert returns null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
