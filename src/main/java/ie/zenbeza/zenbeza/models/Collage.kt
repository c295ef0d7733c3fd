package ie.zenbeza.zenbeza.models

import org.json.JSONObject

import java.io.Serializable

/**
 * A collage layout from the collage service. width_data and height_data hold each cell's size,
 * keyed by the 1-based slot number as a string.
 */
class Collage(json: JSONObject) : Serializable {
    val id: String? = json.optString("id").ifEmpty { null }
    val handle: String? = json.optString("handle").ifEmpty { null }
    val title: String? = json.optString("title").ifEmpty { null }
    val thumbnail: String? = json.optString("thumbnail").ifEmpty { null }
    val image_count: Int? = if (json.has("image_count")) json.optInt("image_count") else null
    val width_data: HashMap<String, Int> = sizes(json.optJSONObject("width_data"))
    val height_data: HashMap<String, Int> = sizes(json.optJSONObject("height_data"))

    private fun sizes(json: JSONObject?): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        json?.keys()?.forEach { map[it] = json.optInt(it) }
        return map
    }
}
