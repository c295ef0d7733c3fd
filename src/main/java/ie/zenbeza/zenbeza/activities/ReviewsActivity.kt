/*
 * Shows the shop's reviews in a two-line list that is fetched once, when the screen is created.
 * onCreate builds an adapter that reads straight from the reviews list and then calls loadReviews.
 * The success callback of loadReviews appends the parsed reviews to that same list and notifies
 * the adapter. The busy indicator shown before the request is hidden by both the success and the
 * failure callback.
 */
package ie.zenbeza.zenbeza.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import ie.zenbeza.zenbeza.Constant
import ie.zenbeza.zenbeza.R
import ie.zenbeza.zenbeza.utilities.RestClient

import org.json.JSONException
import org.json.JSONObject

/**
 * The shop's customer reviews from Yotpo: score, title, content and reviewer.
 */
class ReviewsActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, ReviewsActivity::class.java)
    }

    /**
     * Backing list of the adapter. Only loadReviews adds to it, and getView reads from it by
     * position.
     */
    private val reviews = ArrayList<JSONObject>()
    private lateinit var reviewsAdapter: ArrayAdapter<JSONObject>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews)
        title = getString(R.string.customer_reviews)

        // The first line is one star per point of score, a space and the title, so a score of 4
        // gives four stars and a missing score gives none. The second line is the content, a
        // newline, a dash and the reviewer's display name, with nothing after the dash when there
        // is no user object.
        reviewsAdapter = object : ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, reviews) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val review = reviews[position]
                view.findViewById<TextView>(android.R.id.text1).text =
                    "★".repeat(review.optInt("score")) + " " + review.optString("title")
                view.findViewById<TextView>(android.R.id.text2).text =
                    review.optString("content") + "\n— " + (review.optJSONObject("user")?.optString("display_name") ?: "")
                return view
            }
        }
        findViewById<ListView>(R.id.reviewsListView).adapter = reviewsAdapter
        // This must run after reviewsAdapter is assigned, because the success callback calls
        // notifyDataSetChanged on it.
        loadReviews()
    }

    private fun loadReviews() {
        val request = RestClient()
        showBusy("Loading Reviews...")
        request.setMethod(RestClient.METHOD_GET)
        request.setDownloadCompleteCallback { msg ->
            hideBusy()
            try {
                // A missing response or reviews key leaves list null, so the loop runs zero times.
                // Malformed JSON is caught below and adds nothing.
                val list = JSONObject((msg.obj as RestClient).response).optJSONObject("response")?.optJSONArray("reviews")
                for (i in 0 until (list?.length() ?: 0)) {
                    reviews.add(list!!.getJSONObject(i))
                }
                reviewsAdapter.notifyDataSetChanged()
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
            true
        }
        // On failure the list stays empty and no message is shown.
        request.setDownloadFailedCallback {
            hideBusy()
            true
        }
        request.execute("https://api.yotpo.com/v1/widget/${Constant.YotpoAPIKey}/products/yotpo_site_reviews/reviews.json")
    }
}
