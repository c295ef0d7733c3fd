/*
 * Lets a customer fill a grid of image slots for a product variant, then hands the chosen image
 * URLs to the preview screen. onCreate derives the slot count from the variant's Layout option or
 * the collage, and fills a map of slot index to URL with nulls. Tapping a slot records it as the
 * working index, registers a one-shot receiver and opens the source picker. A picked picture is
 * cropped to the slot's aspect ratio, uploaded to Dropbox on a background thread, and its shared
 * link is posted as a notification. The receiver then stores that URL in the working slot and
 * redraws it.
 */
package ie.zenbeza.zenbeza.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dropbox.core.DbxException
import com.dropbox.core.v2.files.WriteMode
import com.dropbox.core.v2.sharing.SharedLinkSettings
import com.shopify.buy3.Storefront
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.TCWApplication
import ie.zenbeza.zenbeza.helpers.FileHelpers
import ie.zenbeza.zenbeza.helpers.NotificationHelpers
import ie.zenbeza.zenbeza.models.Collage
import ie.zenbeza.zenbeza.shopify.isCollage
import ie.zenbeza.zenbeza.shopify.isExpress
import ie.zenbeza.zenbeza.shopify.ratio
import ie.zenbeza.zenbeza.utilities.ObservingService

import kotlinx.android.synthetic.main.activity_image_selection.*

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

import kotlin.concurrent.thread

/**
 * Slot state lives in imageSelection and workingIndex, shared by the receiver, the adapter and the
 * edit button.
 */
class ImageSelectionActivity : BaseActivity() {

    var collage: Collage? = null
    lateinit var product: Storefront.Product
    lateinit var variant: Storefront.ProductVariant

    private lateinit var context: ImageSelectionActivity
    private lateinit var imageSelectionManager: RecyclerView.LayoutManager
    private lateinit var imageSelectionAdapter: ImageSelectionListAdapter

    /**
     * One entry per slot, keyed 0 until imageCount; a null value means the slot is still empty.
     */
    private lateinit var imageSelection: HashMap<Int, String?>
    /**
     * The slot waiting for an image, set on tap and cleared once the receiver has handled a
     * message.
     */
    private var workingIndex: Int? = null
    var imageCount = 1
    /**
     * When true, every slot must be filled before preview; when false, any count from 1 to
     * imageCount is accepted.
     */
    var requiresFullList = true
    var columnCount: Int = 2

    companion object {

        /**
         * The extra keys here must match the ones onCreate reads back.
         */
        fun newIntent(context: Context, product: Storefront.Product, variant: Storefront.ProductVariant): Intent {
            val intent = Intent(context, ImageSelectionActivity::class.java)
            intent.putExtra("product", product)
            intent.putExtra("variant", variant)
            return intent
        }

        fun newIntent(context: Context, product: Storefront.Product, variant: Storefront.ProductVariant, collage: Collage): Intent {
            val intent = Intent(context, ImageSelectionActivity::class.java)
            intent.putExtra("product", product)
            intent.putExtra("variant", variant)
            intent.putExtra("collage", collage)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this

        setContentView(R.layout.activity_image_selection)

        // The non-null casts mean the activity must be started through newIntent with both product
        // and variant.
        this.variant = intent.extras?.get("variant") as Storefront.ProductVariant
        this.product = intent.extras?.get("product") as Storefront.Product
        val collage = intent.extras?.get("collage") as? Collage
        this.collage = collage
        this.title = "Image Selection"

        headerLabel.text = "PLEASE SELECT ${this.imageCount} IMAGE"

        for (option in this.variant.selectedOptions) {
            if (option.name == "Layout") {
                // A layout such as "2X3" is lowercased to "2x3", split on "x", and its first and
                // last parts multiplied, giving 6 slots.
                this.imageCount = option.value.toLowerCase(Locale.getDefault()).split("x").let { it.first().toInt() * it.last().toInt() }
                if (this.imageCount != 1) {
                    headerLabel.text = "PLEASE SELECT ${this.imageCount} IMAGES"
                }
                this.requiresFullList = true
            }
        }

        // Collage rules run after the Layout loop, so they override any count taken from the
        // variant.
        if (this.product.isCollage()) {
            if (product.isExpress() && collage != null) {
                // An express collage takes its slot count from the collage and needs every slot
                // filled.
                this.imageCount = collage.image_count!!
                headerLabel.text = "PLEASE SELECT ${this.imageCount} IMAGES"
                this.requiresFullList = true
            } else {
                //Set max so we reuse grid code
                this.imageCount = 30
                this.requiresFullList = false

                headerLabel.text = "PLEASE SELECT UP TO ${this.imageCount} IMAGES"
            }
        }

        // Map size fixes the adapter's item count, so it must be built before the adapter is
        // attached.
        this.imageSelection = HashMap()
        for(i in 0 until this.imageCount) {
            this.imageSelection[i] = null
        }

        // The receiver is registered here rather than in onCreate because it removes itself after
        // each message, so every tap needs a fresh registration.
        imageSelectionAdapter = ImageSelectionListAdapter { index ->
            workingIndex = index
            ObservingService.sharedService().addObserver(context, NotificationHelpers.imageSelectedNotification, imageSelectedReceiver)

            startActivity(ImageSourceSelectionActivity.newIntent(context, product, variant, index, collage))
        }

        // A single image uses one full-width column; any other count uses two.
        columnCount = if (this.imageCount != 1) {
            2
        } else {
            1
        }

        imageSelectionManager = GridLayoutManager(this, columnCount)

        imageGridView.adapter = imageSelectionAdapter
        imageGridView.layoutManager = imageSelectionManager

        imageGridView.addItemDecoration(ImageSelectItemDecoration(16))

        editImagesButton.setOnClickListener(object: View.OnClickListener {

            override fun onClick(v: View?) {
                // Only filled slots are collected, so the list can be shorter than imageCount.
                val finalImages = ArrayList<String>()
                for (image in this@ImageSelectionActivity.imageSelection) {
                    finalImages.add(image.value ?: continue)
                }

                val intent = ProductPreviewActivity.newIntent(this@ImageSelectionActivity, product, variant, finalImages, collage)

                if (requiresFullList) {
                    if (finalImages.size < imageCount) {
                        if (imageCount == 1) {
                            Toast.makeText(context, "Please select an image", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "Please select ${imageCount} images", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        startActivity(intent)
                    }
                } else {
                    // Non-express collages accept any count from 1 to 30, so an empty selection is
                    // the only case that gets the toast.
                    if (finalImages.size in 1..imageCount) {
                        startActivity(intent)
                    } else {
                        Toast.makeText(context, "Please select up to ${imageCount} images", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        this.populateOrder()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

            if (resultCode == Activity.RESULT_OK || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                if (requestCode == SELECT_PICTURE) {
                    val selectedImageUri = data?.data

                    if (selectedImageUri != null) {

                        // The variant's ratio is the default crop shape, used when there is no
                        // collage.
                        val ratio = variant.ratio()

                        if (this.collage != null) {
                            // Collage size maps use 1-based string keys, so working slot 0 reads
                            // the entry "1".
                            ratio.width = this.collage!!.width_data[(this.workingIndex!!+1).toString()]!!.toInt()
                            ratio.height = this.collage!!.height_data[(this.workingIndex!!+1).toString()]!!.toInt()
                        }

                        // Locking the aspect ratio makes the cropped image match the shape of the
                        // slot it fills.
                        CropImage.activity(selectedImageUri)
                            .setInitialCropWindowPaddingRatio(0.0f)
                            .setAspectRatio(ratio.width, ratio.height)
                            .setFixAspectRatio(true)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(context)
                    }

                } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                    // The crop result is read before resultCode is checked, so both the success
                    // and error branches can use it.
                    val result = CropImage.getActivityResult(data)

                    if (resultCode == Activity.RESULT_OK) {
                        val resultUri = result.uri

                        if (result.error != null) {
                            val error = result.error
                            Toast.makeText(this, "Error: ${error.localizedMessage}", Toast.LENGTH_SHORT).show()
                        }

                        if (resultUri != null) {
                            //Upload
                            uploadToDropbox(resultUri)
                        }

                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error = result.error
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }


    /**
     * The upload runs off the main thread, and createSharingLink is called inside the use block,
     * so its Dropbox errors reach the same catch clauses.
     */
    private fun uploadToDropbox(imageUri: Uri) {

        thread {
            showBusy("Preparing image...")

            val client = TCWApplication.dropbox()

            // A random file name is used with overwrite mode, so each crop is stored as its own
            // file.
            val imagePath = "${FileHelpers.createRandomName()}.jpg"
            try {
                // The crop result is a file URI, so its path is opened directly as a local file.
                FileInputStream(File(imageUri.path!!)).use {
                    client.files().uploadBuilder("/CanvasWorksDev/${imagePath}")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(it)

                    createSharingLink("/CanvasWorksDev/${imagePath}")
                }

            } catch (e: DbxException) {
                uploadFailed(e)
            } catch (e: IOException) {
                uploadFailed(e)
            }

        }
    }

    /**
     * Creates a shared link for the uploaded file and hands it to the receiver through
     * ObservingService.
     */
    private fun createSharingLink(fileName: String) {
        val shared = TCWApplication.dropbox().sharing()
            .createSharedLinkWithSettings(fileName, SharedLinkSettings())

        // Swapping dl=0 for dl=1 makes the posted URL return the file itself, which Picasso loads
        // in bind.
        ObservingService.sharedService().postNotification(this, NotificationHelpers.imageSelectedNotification, shared.url.replace("?dl=0", "?dl=1"))

        hideBusy()
    }

    /**
     * Removing the observer here covers a tap whose image never arrived.
     */
    override fun onDestroy() {
        ObservingService.sharedService().removeObserver(this, imageSelectedReceiver)
        super.onDestroy()
    }

    /**
     * Builds the order summary from the product title plus one line per selected option; only the
     * Size value goes through formatSize.
     */
    private fun populateOrder() {
        var details = product.title

        for (option: Storefront.SelectedOption in variant.selectedOptions) {
            if (option.name == "Size") {
                details += "\n${option.name}: ${option.value.formatSize()}"
            } else {
                details += "\n${option.name}: ${option.value}"
            }
        }

        orderDetails.text = details
    }

    /**
     * Handles one image-selected message: it stores the URL in the working slot, redraws that
     * slot, then clears workingIndex and unregisters itself.
     */
    private val imageSelectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val newImageUrl = intent.getStringExtra("object")

            if (newImageUrl != null) {
                if (workingIndex != null) {
                    // A message that arrives with no working slot is dropped, but it still
                    // unregisters the receiver.
                    imageSelection[workingIndex!!] = newImageUrl
                    imageSelectionAdapter.notifyItemRangeChanged(workingIndex!!, 1)
                }

            }

            workingIndex = null
            ObservingService.sharedService().removeObserver(context, this)

            Log.d("receiver", "Got message: $newImageUrl")
        }
    }

    /**
     * Shows one tile per slot; the click listener is the callback from onCreate, which receives
     * the tapped slot index.
     */
    inner class ImageSelectionListAdapter(private val clickListener: (Int) -> Unit): RecyclerView.Adapter<ImageSelectionListAdapter.ImageSelectViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageSelectViewHolder {
            val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_select_grid_item, parent, false) as ConstraintLayout

            return ImageSelectViewHolder(layout)
        }

        override fun getItemCount(): Int {
            Log.d("ImageSelectionActivity", "Images To Show: ${imageSelection.size}")
            // Equals imageCount, since every slot is pre-filled in the map.
            return imageSelection.size
        }

        override fun onBindViewHolder(holder: ImageSelectViewHolder, position: Int) {
            holder.bind(imageSelection[position], position, clickListener)
        }

        inner class ImageSelectViewHolder(val layout: ConstraintLayout): RecyclerView.ViewHolder(layout) {

            /**
             * An image URL hides the placeholder label; an empty slot shows it again.
             */
            fun bind(image: String?, position: Int, clickListener: (Int) -> Unit) {

                if (image != null) {
                    try {
                        // Load failures inside the catch are only logged, and the label is still
                        // hidden.
                        Picasso.with(applicationContext).load(image).into(layout.findViewById<ImageView>(R.id.selectedImage))
                    } catch (e: Exception) {
                        Log.d("ImageSelectionActivity", "Invalid image URL")
                    }

                    layout.findViewById<TextView>(R.id.selectImageLabel).visibility = View.INVISIBLE
                } else {
                    layout.findViewById<TextView>(R.id.selectImageLabel).visibility = View.VISIBLE
                }

                layout.setOnClickListener(object: View.OnClickListener {

                    // The listener captures position at bind time, which is why the receiver
                    // redraws the changed slot.
                    override fun onClick(v: View?) = clickListener(position)
                })
            }
        }
    }

    /**
     * Request code for a picked gallery picture, checked in onActivityResult.
     */
    private val SELECT_PICTURE: Int = 1

    /**
     * Adds even spacing around grid tiles, with space measured in pixels.
     */
    inner class ImageSelectItemDecoration(private val space: Int): RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            with(outRect) {
                // Each side gets half the space, so two neighbouring tiles add up to the full gap,
                // for example 8 plus 8 gives 16.
                left = space / 2
                right = space / 2
                bottom = space

                // Only the first row gets a top gap; with two columns, positions 0 and 1 get 16
                // and the rest get 0.
                if (parent.getChildLayoutPosition(view) < columnCount) {
                    top = space
                } else {
                    top = 0
                }
            }
        }
    }
}
