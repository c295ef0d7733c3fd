/*
 * Groups a numeric code, a title and a description for a request error.
 */
package ie.zenbeza.zenbeza.utilities

class RestClientError {
    val errorCode: Int? = null
    val errorTitle: String? = null
    val errorDescription: String? = null
}
