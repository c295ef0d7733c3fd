package ie.zenbeza.zenbeza.datasources

import android.os.Handler
import android.os.Message
import android.widget.ImageView

import ie.zenbeza.zenbeza.adapters.ImageSelectionGridAdapter

import java.io.Serializable

/**
 * An abstract 'source' of images. Intended to be subclassed to create different implementations of
 * different sources by replicating the method calls.
 */

open class BaseDataSource : Serializable {

    /**
     * A user friendly name for this data source.
     */
    var dataSourceName: String

    /**
     * The local resource ID for a generic image to be shown in the view optionally representing
     * the state of using this source, or -1 if none was given.
     */
    var imageResId: Int = -1
    /**
     * Set only by the path constructor. The resId constructor leaves this null, and the path
     * constructor leaves imageResId at -1, so each instance carries exactly one of the two.
     */
    var imagePath: String? = null

    /**
     * If required by the implementation, use to pass back a callback when authentication to an online
     * source has completed successfully.
     */
    var authenticatedCallback: Handler.Callback? = null

    /**
     * If required by the implementation, use to pass back a callback when authentication to an online
     * source has completed unsuccessfully.
     */
    var authenticateFailedCallback: Handler.Callback? = null
    /**
     * Stored by prepareImagesForUse and downloadImage, but this class never invokes either, so an
     * implementation must fire them itself or nothing is notified.
     */
    private var prepareFinishedCallback: Handler.Callback? = null
    private var downloadFinishedCallback: Handler.Callback? = null

    /**
     * The adapter attached to this data source.
     */
    var attachedAdapter: ImageSelectionGridAdapter? = null

/**
 * Constructs an object of BaseDataSource with a resID value to represent a pseudo image
 * and with a name.
 *
 * @param resId int representing the local resource ID for a generic image to be
 * shown in the view optionally representing
 * the state of using this source.
 * @param dataSourceName the user friendly name for this data source
 */

constructor(resId: Int, dataSourceName: String){
    imageResId = resId
    this.dataSourceName = dataSourceName
}

/**
 * imageResId keeps its -1 default here, which marks this source as represented by a path rather
 * than a resource.
 */
constructor(imagePath: String, dataSourceName: String){
    this.imagePath = imagePath
    this.dataSourceName = dataSourceName
}

/**
 * If required, attempt to authenticate the user. By default reports success straight away
 * through the authenticated callback, if one is set.
 */
open fun authenticate(){
    // With no callback set, authentication does nothing at all. The message sent on success
    // carries no data.
    if(authenticatedCallback != null){
        val msg = Message()
        authenticatedCallback!!.handleMessage(msg)
    }
}

/**
 * Get a list of all image URIs for a given data source.
 *
 * @return ArrayList&lt;String&gt; containing URIs of all images to show.
 */
open fun getImageList(): java.util.ArrayList<String> {
    // Empty by default, so a source that does not override this offers no images.
    return ArrayList()
}


/**
 * Get the next set of images to show for the currently configured data source.
 */
open fun getNextSetOfImages() {

}


/**
 * Call this method after
 * [.downloadImage] to make the downloaded images ready for use.
 *
 * @param prepareFinishedCallback a callback for the implementation to fire when images are ready.
 */
open fun prepareImagesForUse(prepareFinishedCallback: Handler.Callback) {
    // Only records the callback. An override has to call it once its images are ready.
    this.prepareFinishedCallback = prepareFinishedCallback
}

/**
 * Download an image from a source by providing the image index
 *
 * @param position the index of the image in the
 * [.getImageList]
 * @param downloadFinishedCallback the callback to pass back the image Bitmap when download complete or <code>null</code> if image download failed.
 *
 */
open fun downloadImage(position: Int, downloadFinishedCallback: Handler.Callback){
    // Only records the callback. The base never downloads anything or replies.
    this.downloadFinishedCallback = downloadFinishedCallback
}

/**
 * Whether or not this data source requires network authentication.
 *
 * @return <code>true</code> if network authentication is required, else <code>false</code>
 */
open fun requiresAuthentication(): Boolean{
    // Default for local sources. OnlineDataSource overrides this to require sign-in.
    return false
}

/**
 * Load image fom data source into image view. Can be overridden by implementations to handle
 * different image formats.
 *
 * @param imageView the ImageView to load the image into
 * @param image the path to the image to load
 *
 */
open fun loadImageIntoView(imageView: ImageView, image: String){ }

}
