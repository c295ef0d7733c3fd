/*
 * Lists image file paths from the device media store for one bucket, then loads them as thumbnails
 * or full bitmaps. getImageList feeds downloadImage, which re-runs the query on every call and
 * picks an entry by position. Thumbnails are loaded through Picasso.
 */
package ie.zenbeza.zenbeza.datasources

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.widget.ImageView

import com.squareup.picasso.Picasso

import ie.zenbeza.zenbeza.TCWApplication

import java.io.File

/**
 * A source of local images. <code>bucketID</code> is matched against the media store bucket
 * (folder) ID of the images to select.
 */
class LocalDataSource(var context: Context,
                      imagePath: String,
                      dataSourceName: String,
                      bucketID: String
) : BaseDataSource(imagePath, dataSourceName) {

    /**
     * Compared against the MediaStore BUCKET_ID column in getImageList. It must be non-null by then.
     */
    private var mBucketID: String? = bucketID

    /**
     * Reads the DATA column (file paths) of rows whose BUCKET_ID equals mBucketID, newest
     * DATE_ADDED first; no matches gives an empty list.
     */
    override fun getImageList(): ArrayList<String> {
        val columns = arrayOf(MediaStore.Images.ImageColumns.DATA)
        val mediaCursor: Cursor = TCWApplication
                .context()
                .contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns, MediaStore.Images.Media.BUCKET_ID + " = ?",
                        arrayOf(mBucketID!!),
                        MediaStore.Images.Media.DATE_ADDED + " DESC"
                )!!
        val imageCount = mediaCursor.count
        val uriList: ArrayList<String> = ArrayList(imageCount)

        // moveToFirst returns false on an empty cursor, so the column lookup and loop are skipped.
        if (mediaCursor.moveToFirst()) {
            val index = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
            do {
                uriList.add(mediaCursor.getString(index))
            } while (mediaCursor.moveToNext())
        }
        mediaCursor.close()
        return uriList
    }

    override fun loadImageIntoView(imageView: ImageView, image: String) {

        // Picasso scales each file to 150 by 150 pixels and crops the centre.
        Picasso.with(context)
                .load(File(image))
                .resize(150, 150)
                .centerCrop()
                .into(imageView)
    }

    /**
     * position must lie within 0 until the freshly queried list size, or indexing throws; if
     * decoding fails, msg.obj stays null and the callback still runs.
     */
    override fun downloadImage(position: Int, downloadFinishedCallback: Handler.Callback) {
        val imageURIList = getImageList()
        val imageFilePath = imageURIList[position]
        val options = BitmapFactory.Options()
        val bitmap: Bitmap? = BitmapFactory.decodeFile(File(imageFilePath).absolutePath, options)
        val msg = Message()
        if (bitmap != null) {
            msg.obj = bitmap
        }
        downloadFinishedCallback.handleMessage(msg)
    }
}
