/*
 * Lists the places photos can be picked from, as an expandable list with one group label per entry
 * in groups. The children of group i are the data sources in sources[i], and each child row shows
 * that source's dataSourceName. Group rows and child rows are both built by row, each from a
 * built-in single-text layout. getChild returns the data source object itself, so a caller can
 * open it directly.
 */
package ie.zenbeza.zenbeza.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import ie.zenbeza.zenbeza.datasources.BaseDataSource
import ie.zenbeza.zenbeza.datasources.LocalDataSource

/**
 * The places photos can come from: one group, the device, holding its gallery.
 */
class ImageSourceListViewAdapter(private val activity: Activity) : BaseExpandableListAdapter() {

    private val groups = listOf("This device")
    /**
     * This list runs parallel to groups: sources[i] holds the children of groups[i]. A new group
     * needs a matching inner list here, or getChildrenCount will go out of bounds. The data source
     * is created once, with the adapter.
     */
    private val sources = listOf(listOf<BaseDataSource>(LocalDataSource(activity, "", "Photo Gallery", "")))

    override fun getGroupCount(): Int = groups.size

    override fun getChildrenCount(groupPosition: Int): Int = sources[groupPosition].size

    override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = sources[groupPosition][childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Ids are plain positions and are not unique across groups, which is why hasStableIds returns
     * false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View =
        row(convertView, parent, android.R.layout.simple_expandable_list_item_1, groups[groupPosition])

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View =
        row(convertView, parent, android.R.layout.simple_list_item_1, sources[groupPosition][childPosition].dataSourceName)

    /**
     * The cast to TextView relies on both built-in layouts having a TextView as their root.
     */
    private fun row(convertView: View?, parent: ViewGroup, layout: Int, text: String): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(layout, parent, false)
        (view as TextView).text = text
        return view
    }
}
