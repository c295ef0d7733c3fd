/*
 * Lets the user pick an image from a data source grid, crop it to the product's aspect ratio,
 * upload the crop to Dropbox and post a download link. The data source cannot go in the Intent, so
 * newIntent stores it in a static field that onCreate reads. This means newIntent must run before
 * the activity is created. A grid tap downloads the bitmap, writes it to a fixed temporary JPEG
 * and opens the cropper. onActivityResult takes the cropped file and uploads it on a background
 * thread, which then shares the link and finishes the activity.
 */
package ie.zenbeza.zenbeza.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.AdapterView
import android.widget.GridView
import android.widget.Toast
import com.dropbox.core.DbxException
import com.dropbox.core.v2.files.WriteMode
import com.dropbox.core.v2.sharing.SharedLinkSettings
import com.shopify.buy3.Storefront
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.TCWApplication
import ie.zenbeza.zenbeza.adapters.ImageSelectionGridAdapter
import ie.zenbeza.zenbeza.datasources.BaseDataSource
import ie.zenbeza.zenbeza.helpers.FileHelpers
import ie.zenbeza.zenbeza.helpers.NotificationHelpers
import ie.zenbeza.zenbeza.models.Collage
import ie.zenbeza.zenbeza.shopify.ratio
import ie.zenbeza.zenbeza.utilities.ObservingService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread

class ImageFileSelectionActivity : BaseActivity() {

    private var mAdapter: ImageSelectionGridAdapter? = null
    lateinit var mContext: Context
    lateinit var variant: Storefront.ProductVariant
    lateinit var dataSource: BaseDataSource
    var collage: Collage? = null
    /**
     * Zero-based collage slot being filled; the collage's width_data and height_data maps are
     * keyed by this value plus one, as a string.
     */
    var workingIndexPosition = 0


    companion object
    {
        // Carries the data source from newIntent to onCreate; reading it before any newIntent call
        // throws, since it is lateinit.
        private lateinit var staticDataSource: BaseDataSource
        fun newIntent(context: Context, product: Storefront.Product, variant: Storefront.ProductVariant, position: Int, collage: Collage?, dataSource: BaseDataSource): Intent {
            val intent = Intent(context, ImageFileSelectionActivity::class.java)
            intent.putExtra("product", product)
            intent.putExtra("variant", variant)
            intent.putExtra("position", position)
            intent.putExtra("collage", collage)
            staticDataSource = dataSource
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_file_selection)
        title = "Select Image"


        mContext = this

        variant = intent.extras?.get("variant") as Storefront.ProductVariant
        collage = intent.extras?.get("collage") as? Collage
        // getInt gives 0 when "position" is absent, but a null extras bundle throws here.
        workingIndexPosition = intent.extras!!.getInt("position")
        dataSource = staticDataSource

        findViewById<GridView>(R.id.imageGridView).horizontalSpacing = 2
        findViewById<GridView>(R.id.imageGridView).verticalSpacing = 2
        findViewById<GridView>(R.id.imageGridView).setPadding(2,2,2,2)
        mAdapter = ImageSelectionGridAdapter(mContext, dataSource)
        findViewById<GridView>(R.id.imageGridView).adapter = mAdapter
        findViewById<GridView>(R.id.imageGridView).setOnItemClickListener { parent, view, position, id ->

            dataSource.downloadImage(position, Handler.Callback {
                if (it.obj is Bitmap) {
                    val bmp = it.obj as Bitmap
                    val dir = filesDir
                    val storePath = dir.path + "/tcwtmp/"
                    val storeDirectory = File(storePath)
                    if (!storeDirectory.exists()) {
                        storeDirectory.mkdirs()
                    }
                    // Every selection writes to the same croptmp.jpg, replacing the previous
                    // download.
                    val fileName = dir.path + "/tcwtmp/croptmp.jpg"
                    val f = File(fileName)

                    try {
                        val out = FileOutputStream(f)
                        if (!f.exists()) {
                            f.createNewFile()
                        }
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.close()

                        // The cropper is started from the UI thread, after the JPEG has been fully
                        // written and closed.
                        runOnUiThread {
                            val ratio = variant.ratio()
                            if (collage != null) {

                                // For a collage the variant's ratio is replaced by the slot's own
                                // size. For example, position 0 reads key "1" from each map. A
                                // missing key or a non-numeric value throws.
                                ratio.width = collage!!.width_data[(workingIndexPosition+1).toString()]!!.toInt()
                                ratio.height = collage!!.height_data[(workingIndexPosition+1).toString()]!!.toInt()
                            }

                            CropImage.activity(Uri.fromFile(f))
                                .setInitialCropWindowPaddingRatio(0f)
                                .setAspectRatio(ratio.width, ratio.height)
                                .setFixAspectRatio(true)
                                .setGuidelines(CropImageView.Guidelines.ON).start(this)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
                // Returning true marks the message as handled.
                true
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only cropper results are handled; other request codes get just the super call.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK)
            {
                val resultUri = result.uri
                // The error is only shown as a toast, so an upload still follows if a URI is
                // present.
                if (result.error != null)
                {
                    Toast.makeText(this, "Error: ${result.error.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
                if (resultUri != null )
                {
                   uploadToDropbox(resultUri)
                }
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }


    }

    private fun uploadToDropbox(imageUri: Uri)
    {
        thread {
            // The busy indicator stays up until createSharingLink hides it on success.
            showBusy("Preparing image...")
            val client = TCWApplication.dropbox()
            // A random name gives each upload its own path, so OVERWRITE only matters on a name
            // clash.
            val fileName = FileHelpers.createRandomName()+".jpg"

            try
            {
                // use closes the stream once the upload and link creation finish, or when either
                // throws.
                FileInputStream(File(imageUri.path!!)).use { inputStream ->
                    client.files().uploadBuilder("/CanvasWorksDev/" + fileName)
                        .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream)

                    // Runs only after uploadAndFinish returns, so the shared file exists.
                    createSharingLink("/CanvasWorksDev/"+ fileName)
                }
            }
            catch (e: DbxException)
            {
                // On failure createSharingLink is skipped, so the activity is neither finished nor
                // un-busied here.
                uploadFailed(e)
            }
            catch (e: IOException){ uploadFailed(e) }
        }
    }

    private fun createSharingLink(fileName: String)
    {
        // Runs on the upload thread; a Dropbox error here propagates to the catch blocks in
        // uploadToDropbox.
        val result = TCWApplication.dropbox().sharing().createSharedLinkWithSettings(fileName, SharedLinkSettings())
        // Swapping dl=0 for dl=1 makes the shared link serve the file directly rather than a
        // preview page.
        ObservingService.sharedService().postNotification(mContext, NotificationHelpers.imageSelectedNotification, result.url.replace("?dl=0", "?dl=1"))
        hideBusy()
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the grid on each resume, including the return from the cropper; mAdapter is
        // set in onCreate, which runs before onResume.
        mAdapter!!.notifyDataSetChanged()
    }

}
