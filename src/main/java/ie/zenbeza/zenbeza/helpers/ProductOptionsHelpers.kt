package ie.zenbeza.zenbeza.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dropbox.core.v2.files.FileMetadata
import com.shopify.buy3.Storefront

import ie.zenbeza.zenbeza.TCWApplication
import ie.zenbeza.zenbeza.activities.ExpressCollageOptionsActivity
import ie.zenbeza.zenbeza.activities.ImageSelectionActivity
import ie.zenbeza.zenbeza.activities.ProductOptionsActivity
import ie.zenbeza.zenbeza.activities.ProductPreviewActivity
import ie.zenbeza.zenbeza.shopify.isExpress
import ie.zenbeza.zenbeza.shopify.isPremade

import java.io.File
import java.io.FileOutputStream

import kotlin.concurrent.thread

object ProductOptionsHelpers {

    /**
     * Copies the Dropbox folder /assets (the option images) into the app's files dir, then calls
     * back on the main thread, whether or not the copy succeeded.
     */
    fun downloadAssets(callback: () -> Unit) {
        thread {
            try {
                val files = TCWApplication.dropbox().files()
                val folder = File(TCWApplication.instance().filesDir, "assets")
                folder.mkdirs()
                var listing = files.listFolder("/assets")
                while (true) {
                    for (entry in listing.entries.filterIsInstance<FileMetadata>()) {
                        FileOutputStream(File(folder, entry.name)).use { files.download(entry.pathLower).download(it) }
                    }
                    if (!listing.hasMore) break
                    listing = files.listFolderContinue(listing.cursor)
                }
            } catch (e: Exception) {
                Log.d("ProductOptionsHelpers", "Assets not downloaded: $e")
            }
            Handler(Looper.getMainLooper()).post { callback() }
        }
    }

    /**
     * The URI of a downloaded asset such as "assets/option_size_30x40.png", or null when it is
     * not there.
     */
    fun getAssetURL(name: String): String? {
        val file = File(TCWApplication.instance().filesDir, name)
        return if (file.isFile) Uri.fromFile(file).toString() else null
    }

    /**
     * The screen after keyName: the next option whose values still differ among the variants,
     * else the first variant's photo step (none for premade products, a layout for express
     * collages).
     */
    fun getNextStepViewController(context: Context, keyName: String?, variants: ArrayList<Storefront.ProductVariant>, product: Storefront.Product): Intent {
        val names = variants.first().selectedOptions.map { it.name }
        for (name in names.drop(if (keyName == null) 0 else names.indexOf(keyName) + 1)) {
            val values = variants.map { variant -> variant.selectedOptions.firstOrNull { it.name == name }?.value }.toSet()
            if (values.size > 1) {
                return ProductOptionsActivity.newIntent(context, product, variants, name)
            }
        }
        val variant = variants.first()
        return when {
            isPremade(product) -> ProductPreviewActivity.newIntent(context, product, variant, ArrayList(), null)
            product.isExpress() -> ExpressCollageOptionsActivity.newIntent(context, product, variant)
            else -> ImageSelectionActivity.newIntent(context, product, variant)
        }
    }
}
