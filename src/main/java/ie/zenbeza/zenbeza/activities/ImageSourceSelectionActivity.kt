/*
 * Lets the user choose where the image for one slot of a product comes from, then passes that
 * choice on. onCreate reads the product, variant, slot position and optional collage from the
 * intent and requests storage read permission. The granted, pre-granted and no-permission-needed
 * callbacks build the source list through addAdapter. A remote source opens
 * ImageFileSelectionActivity, after authentication if the source requires it. A local pick goes
 * through the system chooser and a fixed-ratio crop, then uploads to Dropbox on a worker thread,
 * posts the shared link through ObservingService and finishes.
 */
package ie.zenbeza.zenbeza.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ExpandableListView
import android.widget.Toast
import com.dropbox.core.DbxException
import com.dropbox.core.v2.files.WriteMode
import com.dropbox.core.v2.sharing.SharedLinkSettings
import com.fastaccess.permission.base.PermissionHelper
import com.fastaccess.permission.base.callback.OnPermissionCallback
import com.shopify.buy3.Storefront
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.TCWApplication
import ie.zenbeza.zenbeza.adapters.ImageSourceListViewAdapter
import ie.zenbeza.zenbeza.datasources.BaseDataSource
import ie.zenbeza.zenbeza.datasources.LocalDataSource
import ie.zenbeza.zenbeza.helpers.FileHelpers
import ie.zenbeza.zenbeza.helpers.NotificationHelpers
import ie.zenbeza.zenbeza.models.Collage
import ie.zenbeza.zenbeza.shopify.ratio
import ie.zenbeza.zenbeza.utilities.ObservingService
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.concurrent.thread

class ImageSourceSelectionActivity : BaseActivity(), OnPermissionCallback  {

    companion object {
        /**
         * The extra keys here must match the ones onCreate reads back. Collage is optional, and
         * position is the zero-based slot being filled.
         */
        fun newIntent(context: Context, product: Storefront.Product, variant: Storefront.ProductVariant, position: Int, collage: Collage? = null): Intent {
            val intent = Intent(context, ImageSourceSelectionActivity::class.java)
            intent.putExtra("product", product)
            intent.putExtra("variant", variant)
            intent.putExtra("collage", collage)
            intent.putExtra("position", position)
            return intent
        }
    }

    /**
     * When non-null, this overrides the variant's crop ratio with the per-slot sizes from its
     * width_data and height_data maps.
     */
    var collage: Collage? = null
    /**
     * Zero-based, while the collage maps use one-based string keys, so position 0 reads key "1".
     */
    var workingIndexPosition: Int = 0

    lateinit var mImageSourceListView: ExpandableListView

    lateinit var variant: Storefront.ProductVariant

    lateinit var product: Storefront.Product

    private lateinit var permissionHelper: PermissionHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_source)
        title = "Select Source"

        // A missing extra gives null, and the cast to a non-null type then throws, so callers must
        // supply product and variant.
        variant = intent.extras?.get("variant") as Storefront.ProductVariant
        product = intent.extras?.get("product") as Storefront.Product
        // The !! throws only when there are no extras at all. A missing "position" key reads as 0.
        workingIndexPosition = intent.extras!!.getInt("position")
        // The safe cast leaves collage null when the extra is absent or of another type.
        collage = intent.extras?.get("collage") as? Collage

        mImageSourceListView = findViewById(R.id.imageSourceListView)

        // Context.getDrawable(int) needs API 21, so older devices go through the Resources
        // overload.
        if (Build.VERSION.SDK_INT >= 21) {
            mImageSourceListView.setGroupIndicator(getDrawable(R.drawable.hidden_indicator))
        } else {
            mImageSourceListView.setGroupIndicator(resources.getDrawable(R.drawable.hidden_indicator))
        }

        permissionHelper = PermissionHelper.getInstance(this, this)
        // The outcome comes back through the OnPermissionCallback methods below. Only the
        // granted-style callbacks build the list.
        permissionHelper.setForceAccepting(true).request(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun addAdapter() {
        // Several permission callbacks can reach this method, so the list is built once and later
        // calls only refresh it.
        if (mAdapter == null) {
            // create new adapter

            mAdapter = ImageSourceListViewAdapter(this)

            mImageSourceListView.setAdapter(mAdapter)

            // expand all Groups
            val groupCount = mAdapter!!.groupCount

            for (i in 0 until groupCount) {
                mImageSourceListView.expandGroup(i, false)
            }

            // Consuming every group click keeps the expanded groups from collapsing.
            mImageSourceListView.setOnGroupClickListener { _, _, _, _ -> true }

            mImageSourceListView.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
                override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                    val child = mAdapter!!.getChild(groupPosition, childPosition)

                    // The cast assumes each child the adapter returns is a BaseDataSource, and any
                    // other type throws here.
                    val dataSource = child as BaseDataSource

                    if (dataSource.requiresAuthentication()) {
                        // The callback is set before authenticate() so it is in place when
                        // authentication reports back. It then forwards the same product, variant,
                        // slot and collage and closes this screen.
                        dataSource.authenticatedCallback = Handler.Callback { _ ->
                            startActivity(ImageFileSelectionActivity.newIntent(this@ImageSourceSelectionActivity, product, variant, workingIndexPosition, collage, dataSource))
                            finish()
                            true
                        }
                        dataSource.authenticate()

                    } else if (dataSource is LocalDataSource) {

                        // The result returns to onActivityResult under SELECT_PICTURE.
                        val intent = Intent()
                        intent.type = "image/*"
                        intent.action = Intent.ACTION_GET_CONTENT

                        startActivityForResult(
                                Intent.createChooser(intent, "Select Picture"),
                                SELECT_PICTURE
                        )

                    } else {

                        startActivity(ImageFileSelectionActivity.newIntent(this@ImageSourceSelectionActivity, product, variant, workingIndexPosition, collage, dataSource))
                        finish()
                    }

                    return false
                }
            })
        }
        else {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The request code for the system chooser. It is compared against CropImage's request code in
     * onActivityResult.
     */
    val SELECT_PICTURE = 1

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The OR lets crop results through whatever their result code, so the crop error branch
        // can run. Chooser results pass only with RESULT_OK.
        if (resultCode == RESULT_OK || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (requestCode == SELECT_PICTURE) {
                val selectedImageUri: Uri? = data?.data
                if (selectedImageUri != null) {
                    // The variant's ratio is the default, and a collage replaces both sides. For
                    // example, slot 2 reads key "3" from each map, and the !! throws if that key
                    // is absent.
                    val ratio = variant.ratio()

                    collage?.let { nonNullCollage ->
                        ratio.width = nonNullCollage.width_data[(workingIndexPosition + 1).toString()]!!.toInt()
                        ratio.height = nonNullCollage.height_data[(workingIndexPosition + 1).toString()]!!.toInt()
                    }

                    // Zero padding starts the crop window at the largest fixed-ratio area.
                    CropImage.activity(selectedImageUri)
                            .setInitialCropWindowPaddingRatio(0f)
                            .setAspectRatio(ratio.width, ratio.height)
                            .setFixAspectRatio(true)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == RESULT_OK) {
                    // A successful result can still carry an error, so the message is shown and
                    // the upload runs only when a URI exists.
                    val resultUri = result.uri
                    val error = result.error
                    if (error != null) {
                        Toast.makeText(this, "Error: " + error.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                    if (resultUri != null) {
                        uploadToDropbox(resultUri)
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.error
                    Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun uploadToDropbox(imageUri: Uri) {
        // The upload and link creation are network calls, so they run on a new thread instead of
        // the UI thread.
        thread {
            showBusy("Preparing image...")

            val dbxClient = TCWApplication.dropbox()

            // A fresh random name per upload. OVERWRITE mode means a clash replaces the existing
            // Dropbox file rather than failing.
            val fileName = FileHelpers.createRandomName() + ".jpg"

            try {
                // The crop result URI's path is opened directly as a local file.
                val file = File(imageUri.path!!)
                FileInputStream(file).use { inputStream ->
                    dbxClient.files().uploadBuilder("/CanvasWorksDev/" + fileName)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream)

                    // create Url
                    createSharingLink("/CanvasWorksDev/" + fileName)
                }
            } catch (e: DbxException) {
                // Errors from the upload and from createSharingLink, which is called inside the
                // same try, both end here.
                uploadFailed(e)
            } catch (e: IOException) {
                uploadFailed(e)
            }
        }
    }

    private var mAdapter: ImageSourceListViewAdapter? = null

    /**
     * Runs on the upload thread after the file is stored. It is the success path that clears the
     * busy state and closes the activity.
     */
    @Throws(DbxException::class)
    private fun createSharingLink(fileName: String) {
        val linkSettings = SharedLinkSettings()

        val result = TCWApplication.dropbox().sharing().createSharedLinkWithSettings(fileName, linkSettings)

        // Swaps "?dl=0" for "?dl=1" in the link before posting it. A URL without that exact text
        // is posted unchanged.
        ObservingService.sharedService().postNotification(this, NotificationHelpers.imageSelectedNotification, result.url.replace("?dl=0", "?dl=1"))
        hideBusy()
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets PermissionHelper dispatch to the callbacks below.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionGranted(permissionName: Array<out String>) {
        Log.i("PERMISSION", "onPermissionGranted: " + TextUtils.join(",", permissionName))
        // The first of three callbacks that build the source list.
        addAdapter()
    }

    override fun onPermissionDeclined(permissionName: Array<out String>) {
        // Declining only logs, so the list stays empty.
        Log.i("PERMISSION", "onPermissionDeclined: " + TextUtils.join(",", permissionName))
    }

    override fun onPermissionPreGranted(permissionsName: String) {
        Log.i("PERMISSION", "onPermissionPreGranted: $permissionsName")
        addAdapter()
    }

    override fun onPermissionNeedExplanation(permissionName: String) {
        Log.i("PERMISSION", "onPermissionNeedExplanation: $permissionName")
    }

    override fun onPermissionReallyDeclined(permissionName: String) {
        Log.i("PERMISSION", "onPermissionReallyDeclined: $permissionName")
    }

    override fun onNoPermissionNeeded() {
        Log.i("PERMISSION", "onNoPermissionNeeded: ")
        // Treated like a grant, so the list is built.
        addAdapter()
    }
}
