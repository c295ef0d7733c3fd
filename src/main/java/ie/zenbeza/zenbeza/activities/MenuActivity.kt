/*
 * Shows a fixed six-entry expandable menu. Five entries each open to a single child that renders a
 * bundled HTML page in a WebView, and the last entry opens ReviewsActivity. The integer position
 * fields are shared by the group click listener and the adapter. The adapter maps each position to
 * a title string and an asset file name. Child content is rebuilt on every bind: the asset is read
 * into a string and loaded with a base URL inside the html asset folder.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.Slide
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import ie.zenbeza.zenbeza.R
import java.io.BufferedReader
import java.io.InputStreamReader

class MenuActivity : BaseActivity() {

    companion object {
        /**
         * Builds a plain explicit intent with no extras. The menu needs no input to start.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, MenuActivity::class.java)
        }
    }

    /**
     * These values are group positions, so their order is the on-screen order. The adapter and the
     * click listener both compare raw positions against them.
     */
    private val aboutUsMenuItem = 0
    private val ourProductsMenuItem = 1
    private val faqMenuItem = 2
    private val shippingMenuItem = 3
    private val contactMenuItem = 4
    private val customerReviewsMenuItem = 5
    /**
     * Evaluates to 5 + 1 = 6 groups. This holds only while customerReviewsMenuItem is the highest
     * position.
     */
    private val itemCount = customerReviewsMenuItem + 1

    private lateinit var menuListViewAdapter: MenuListViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestFeature has to run before setContentView, because Android rejects window features
        // once content has been added. The Slide enter transition is set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.enterTransition = Slide()
        }


        setContentView(R.layout.activity_menu)

        menuListViewAdapter = MenuListViewAdapter()
        findViewById<ExpandableListView>(R.id.menuListView).setAdapter(menuListViewAdapter)

        // Context.getDrawable(Int) exists from API 21. Older devices go through
        // Resources.getDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<ExpandableListView>(R.id.menuListView).setGroupIndicator(getDrawable(R.drawable.hidden_indicator))
        } else {
            findViewById<ExpandableListView>(R.id.menuListView).setGroupIndicator(resources.getDrawable(R.drawable.hidden_indicator))
        }
        // Returning true consumes the click, so the list's built-in expand/collapse never runs.
        // This listener performs the toggle itself.
        findViewById<ExpandableListView>(R.id.menuListView).setOnGroupClickListener(object: ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(parent: ExpandableListView?, v: View?, groupPosition: Int, id: Long): Boolean {
                // Keep only the tapped group open
                for (position in 0..contactMenuItem) {
                    if (position != groupPosition) {
                        findViewById<ExpandableListView>(R.id.menuListView).collapseGroup(position)
                    }
                }
                // Tapping an open group closes it, and tapping a closed one expands it with
                // animation.
                if (findViewById<ExpandableListView>(R.id.menuListView).isGroupExpanded(groupPosition)) {
                    findViewById<ExpandableListView>(R.id.menuListView).collapseGroup(groupPosition)
                } else {
                    findViewById<ExpandableListView>(R.id.menuListView).expandGroup(groupPosition, true)
                }
                // The reviews group has zero children, so expanding it shows nothing. Instead it
                // navigates away, and finish() drops this menu from the back stack.
                if (groupPosition == customerReviewsMenuItem) {
                    val intent = ReviewsActivity.newIntent(this@MenuActivity)
                    startActivity(intent)
                    finish()
                }
                return true
            }
        })
    }


    /**
     * This is an inner class so it can reach the activity's position fields, getString, assets and
     * findViewById.
     */
    inner class MenuListViewAdapter : BaseExpandableListAdapter() {
        /**
         * Views are built directly from positions, so no group object is ever needed.
         */
        override fun getGroup(groupPosition: Int): Any? {
            return null
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * Returns 1 for positions 0 to 4 and 0 otherwise. For example, position 2 gives 1, while 5
         * (reviews) gives 0, so getChildView is never asked for the reviews group.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            if (groupPosition != customerReviewsMenuItem && (groupPosition == aboutUsMenuItem ||
                    groupPosition == ourProductsMenuItem ||
                    groupPosition == faqMenuItem ||
                    groupPosition == shippingMenuItem ||
                    groupPosition == contactMenuItem)) {
                return 1
            } else return 0
        }

        /**
         * Returns the file name inside the assets html folder. getChildView casts the result to
         * String, which relies on getChildrenCount giving 0 for every position that maps to null
         * here.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            if (groupPosition == aboutUsMenuItem) {
                return "about.html"
            } else if (groupPosition == ourProductsMenuItem) {
                return "products.html"
            } else if (groupPosition == faqMenuItem) {
                return "faqs.html"
            } else if (groupPosition == shippingMenuItem) {
                return "shipping.html"
            } else if (groupPosition == contactMenuItem) {
                return "contact.html"
            } else {
                return null
            }
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Every group has a single child, so this always yields 0. Because hasStableIds is false,
         * the list does not rely on these ids staying stable.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getGroupCount(): Int {
            return itemCount
        }

        /**
         * Reuses convertView when the list supplies one. Otherwise it inflates with attachToRoot
         * false, leaving the list to attach the row.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {

            var reusedView = convertView

            if (reusedView == null) {
                val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                reusedView = mInflater.inflate(R.layout.list_menu_item_title, parent, false)
            }
            val view = reusedView!!

            val titleView = view.findViewById<TextView>(R.id.menuTitle)

            if (groupPosition == customerReviewsMenuItem) {
                titleView.text = this@MenuActivity.getString(R.string.customer_reviews)
            } else if (groupPosition == aboutUsMenuItem) {
                titleView.text = this@MenuActivity.getString(R.string.about_us)
            } else if (groupPosition == ourProductsMenuItem) {
                titleView.text = this@MenuActivity.getString(R.string.our_products)
            } else if (groupPosition == faqMenuItem) {
                titleView.text = this@MenuActivity.getString(R.string.faq)
            } else if (groupPosition == shippingMenuItem) {
                titleView.text = this@MenuActivity.getString(R.string.shipping)
            } else if (groupPosition == contactMenuItem) {
                titleView.text = this@MenuActivity.getString(R.string.contact)
            } else {
                // Any position outside the six known ones gets an empty title.
                titleView.text = ""
            }   
            return view
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {

            // Scrolls the tapped group into view whenever its content is bound. Binding repeats
            // whenever the row is redrawn, so the scroll can repeat too.
            findViewById<ExpandableListView>(R.id.menuListView).smoothScrollToPosition(groupPosition)

            val htmlResource = getChild(groupPosition, childPosition) as String


            // No convertView reuse here. Each call inflates a new layout and WebView and rereads
            // the asset.
            val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = mInflater.inflate(R.layout.list_item_menu_content, parent, false)

            val text = StringBuilder()

            val inputStream = assets.open("html/" + htmlResource)

            // readLine drops line terminators, so the lines are joined with no separators. For
            // example, "a" and "b" on separate lines become "ab".
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var mLine = reader.readLine()
            while (mLine != null) {
                text.append(mLine)
                mLine = reader.readLine()
            }
            // Closing the reader also closes the wrapped asset stream.
            reader.close()

            val htmlString = text.toString()

            val webView = view.findViewById<WebView>(R.id.menuContentWebView)
            webView.settings.javaScriptEnabled = true
            // The base URL makes relative references in the page, such as images or stylesheets,
            // resolve against the same html asset folder. The history URL is null.
            webView.loadDataWithBaseURL("file:///android_asset/html/", htmlString, "text/html", "utf-8", null)

            return view
        }

    }

}
