/*
 * Shows a data source's images in a grid. The adapter registers itself with the data source, so
 * the data source can call notifyDataSetChanged. That call re-reads the image list before the grid
 * redraws. Each cell is a 300 by 300 pixel, centre-cropped ImageView that the data source fills
 * for a given image entry.
 */
package ie.zenbeza.zenbeza.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

import ie.zenbeza.zenbeza.datasources.BaseDataSource

/**
 * The images of a data source in a grid, each loaded by the data source itself.
 */
class ImageSelectionGridAdapter(private val context: Context, private val dataSource: BaseDataSource) : BaseAdapter() {

    /**
     * This is a snapshot of the list. It stays the same until notifyDataSetChanged fetches it
     * again.
     */
    private var images: ArrayList<String> = dataSource.getImageList()

    init {
        dataSource.attachedAdapter = this
    }

    override fun notifyDataSetChanged() {
        images = dataSource.getImageList()
        super.notifyDataSetChanged()
    }

    override fun getCount(): Int = images.size

    override fun getItem(position: Int): Any = images[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled cell is reused when it is an ImageView.
        val imageView = convertView as? ImageView ?: ImageView(context).apply {
            layoutParams = AbsListView.LayoutParams(300, 300)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // Loading runs on every bind, recycled cells included, so a reused view gets its new
        // image.
        dataSource.loadImageIntoView(imageView, images[position])
        return imageView
    }
}
