/*
 * Covers the menu, the reviews list and the UI helpers shared by screens. The menu test taps each
 * of the first five groups in turn. It checks that exactly one group is open at a time, that the
 * open group's WebView gets the matching bundled HTML page, and that the sixth group opens the
 * reviews screen and finishes the menu. The other tests check the reviews list both online and
 * behind a proxy that can't resolve, the busy HUD and retry dialog helpers, ObservingService's
 * add, post and remove cycle, and RestClient's POST, GET and failure callbacks.
 */
package ie.zenbeza.zenbeza

import android.app.*
import android.content.*
import android.view.*
import android.webkit.WebView
import android.widget.*
import ie.zenbeza.zenbeza.activities.*
import ie.zenbeza.zenbeza.utilities.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.*
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class MenuReviewsHelpersTest {
    /**
     * Converts the group index to its flat list position and clicks the view at that position
     * relative to the first visible row. For example, with group 2 expanded, group 3 sits at flat
     * position 4, because group 2's one child takes position 3.
     */
    private fun tap(list: ExpandableListView, group: Int) {
        val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, group.toLong())
    }

    @Test
    fun menuOpensOnePageAtATimeAndReviews() {
        val menu = buildActivity(MenuActivity::class.java).setup().get()
        val list = menu.findViewById<ExpandableListView>(R.id.menuListView)
        // Six group headers are expected; with no group open, child views 0 to 5 are exactly those
        // headers.
        waitUntil { list.childCount == 6 }
        assertEquals(listOf("About us", "Our products", "FAQ", "Shipping", "Contact", "Customer Reviews"), List(6) { (list.getChildAt(it) as TextView).text.toString() })
        for ((group, page) in listOf("about", "products", "faqs", "shipping", "contact").withIndex()) {
            tap(list, group)
            // After group g expands, its one child row sits at flat position g+1 and must become a
            // WebView.
            waitUntil { list.getChildAt(group + 1) is WebView }
            // Exactly one group may be open: opening group 2 must give false, false, true, false,
            // false, false.
            assertEquals((0..5).map { it == group }, (0..5).map { list.isGroupExpanded(it) })
            // The page's lines are joined with no separator, so the loaded data must be the page
            // with its line breaks dropped.
            val html = menu.assets.open("html/$page.html").bufferedReader().readLines().joinToString("")
            val loaded = shadowOf(list.getChildAt(group + 1) as WebView).lastLoadDataWithBaseURL
            assertEquals("file:///android_asset/html/" to html, loaded.baseUrl to loaded.data)
        }
        // Tapping the still-open contact group (index 4) again must collapse it, leaving all six
        // groups closed.
        tap(list, 4)
        assertEquals(List(6) { false }, (0..5).map { list.isGroupExpanded(it) })
        tap(list, 5)
        startedActivity(menu, ReviewsActivity::class.java)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun reviewsListedAndFailureLeavesListEmpty() {
        val list = buildActivity(ReviewsActivity::class.java).setup().get().findViewById<ListView>(R.id.reviewsListView)
        // Five reviews are expected; index 3 is the fourth row.
        waitUntil { list.adapter.count == 5 }
        val row = list.adapter.getView(3, null, list)
        // text1 holds one star per rating point followed by the title, and text2 holds the body, a
        // newline and the author after a dash.
        assertEquals(listOf("★★★ Good, slow delivery", "Print quality is good but delivery took two weeks.\n— Sean D."),
            listOf(android.R.id.text1, android.R.id.text2).map { row.findViewById<TextView>(it).text.toString() })

        val working = ProxySelector.getDefault()
        // Every connection is routed through an HTTP proxy at an unresolved .invalid host, so all
        // requests fail; connectFailed does nothing.
        ProxySelector.setDefault(object : ProxySelector() { // offline
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.invalid", 80)))
            override fun connectFailed(u: URI?, a: SocketAddress?, e: java.io.IOException?) {}
        })
        try {
            val failed = buildActivity(ReviewsActivity::class.java).setup().get()
            // The HUD dialog is taken right after setup, before the failed load hides it, so its
            // state can be checked afterwards.
            val hud = ShadowDialog.getLatestDialog()
            waitUntil { failed.visibleHud == null }
            // After the failure the adapter must stay empty and the HUD must no longer be showing.
            assertEquals(0 to false, failed.findViewById<ListView>(R.id.reviewsListView).adapter.count to hud.isShowing)
        } finally {
            // Restoring the default selector in finally lets later tests reach the network again.
            ProxySelector.setDefault(working)
        }
    }

    /**
     * A plain Activity gives the helper tests a window to attach dialogs to.
     */
    private val activity = buildActivity(Activity::class.java).setup().get()

    /**
     * Collects the text of every TextView depth-first through the view tree, so a HUD with no
     * message yields an empty list.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun busyHudAndRetryDialog() {
        val hud = UIUtilities.showBusy(activity, "Uploading...")
        val dialog = ShadowDialog.getLatestDialog()
        // The HUD must show and hold only its message text.
        assertEquals(true to listOf("Uploading..."), dialog.isShowing to texts(dialog.window!!.decorView))
        // Calling hideBusy twice on the same HUD must leave the dialog hidden without failing.
        repeat(2) { UIUtilities.hideBusy(hud) }
        assertFalse(dialog.isShowing)
        UIUtilities.showBusy(activity)
        assertEquals(true to listOf<String>(), ShadowDialog.getLatestDialog().let { it.isShowing to texts(it.window!!.decorView) })

        var retries = 0
        // The retry callback must run when the negative button is clicked, here exactly once.
        UIUtilities.showRetryDialog(activity, "No connection", "Try again?") { retries++ }
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("No connection" to "Try again?", shadowOf(alert).let { "${it.title}" to "${it.message}" })
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { !alert.isShowing }
        assertEquals(1, retries)
    }

    @Test
    fun observersGetNotificationsUntilRemoved() {
        val received = ArrayList<String?>()
        val receiver = object : BroadcastReceiver() {
            // Records the OBJECT_KEY extra of each broadcast the receiver gets.
            override fun onReceive(c: Context, intent: Intent) { received.add(intent.getStringExtra(OBJECT_KEY)) }
        }
        ObservingService.sharedService().apply {
            addObserver(activity, "ping", receiver)
            // A post under another name must not reach the "ping" receiver, so only "one" may be
            // recorded.
            postNotification(activity, "other", "x")
            postNotification(activity, "ping", "one")
            waitUntil { received.isNotEmpty() }
            removeObserver(activity, receiver)
            postNotification(activity, "ping", "two")
        }
        waitUntil { true }
        assertEquals(listOf("one"), received)
    }

    /**
     * Runs one RestClient request and returns its response body paired with whether the failure
     * callback fired; any form pairs switch the request to POST and become body fields. The wait
     * ends only when the completion callback sets a body, so even a failed request must deliver
     * one, as the unresolvable host case below shows.
     */
    private fun request(url: String, vararg form: Pair<String, String>): Pair<String, Boolean> {
        var body: String? = null
        val failed = AtomicBoolean()
        RestClient().apply {
            if (form.isNotEmpty()) setMethod(RestClient.METHOD_POST)
            form.forEach { setBodyValueForKey(it.first, it.second) }
            setDownloadCompleteCallback { body = (it.obj as RestClient).response; true }
            setDownloadFailedCallback { failed.set(true); true }
        }.execute(url)
        waitUntil { body != null }
        return body!! to failed.get()
    }

    @Test
    fun restClientPostsGetsAndFails() {
        val (layouts, postFailed) = request("https://imagepreview.printshop.example/API/collage.php", "ratio" to "0.75")
        // Collects the id field of each entry in the collages array.
        val ids = JSONObject(layouts).getJSONArray("collages").let { c -> List(c.length()) { c.getJSONObject(it).getString("id") } }
        assertEquals(listOf("1", "3", "5", "7") to false, ids to postFailed)
        val (bottomline, getFailed) = request("https://api.yotpo.com/products/key/yotpo_site_reviews/bottomline")
        assertEquals(4.4 to false, JSONObject(bottomline).getJSONObject("response").getJSONObject("bottomline").getDouble("average_score") to getFailed)
        // An unresolvable host must fire the failure callback and still deliver "Download Failed"
        // as the body.
        assertEquals("Download Failed" to true, request("https://unknown.invalid/x"))
    }
}
