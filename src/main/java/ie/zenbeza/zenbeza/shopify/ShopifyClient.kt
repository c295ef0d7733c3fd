/*
 * Wraps a GraphClient for the shop's Storefront API and delivers results as a (data, error) pair
 * on the main thread. Every public fetch builds its query with ClientQuery and goes through query
 * and then enqueue. The list fetches use fetchPages, which follows page cursors recursively and
 * collects the items into one list. A single shared instance comes from sharedClient.
 */
package ie.zenbeza.zenbeza.shopify

import android.os.Handler
import android.os.Looper

import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphClient
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.AbstractResponse

import ie.zenbeza.zenbeza.Constant
import ie.zenbeza.zenbeza.TCWApplication
import ie.zenbeza.zenbeza.models.CartItem

/**
 * Talks to the shop's Storefront API; every callback arrives on the main thread.
 */
class ShopifyClient private constructor() {

    /**
     * fetchShop does not store its result here. Callers must assign it, and currencyFormatted
     * reads it, falling back to euro while it is null.
     */
    var shop: Storefront.Shop? = null

    /**
     * Built when the shared instance is first created, from the application instance and the
     * constant domain and token.
     */
    private val graphClient: GraphClient = GraphClient.builder(TCWApplication.instance())
        .shopDomain(Constant.ShopifyDomain)
        .accessToken(Constant.ShopifyStorefrontAccessToken)
        .build()

    companion object {
        private var client: ShopifyClient? = null

        // The instance is created on the first call and the same one is returned afterwards.
        fun sharedClient(): ShopifyClient {
            return client ?: ShopifyClient().also { client = it }
        }
    }

    fun fetchShop(completionHandler: (Storefront.Shop?, String?) -> Unit) {
        query(ClientQuery.queryForShop()) { data, error -> completionHandler(data?.shop, error) }
    }

    fun fetchCollections(callback: (ArrayList<Storefront.Collection>, String?) -> Unit) {
        // The page extractor returns (cursor, node) pairs plus hasNextPage. When collections is
        // absent, fetchPages reports "Not found".
        fetchPages(ArrayList(), null, { ClientQuery.queryForCollections(Constant.PAGE_SIZE, it) },
            { it.collections?.let { page -> Pair(page.edges.map { edge -> Pair(edge.cursor, edge.node) }, page.pageInfo.hasNextPage) } },
            callback)
    }

    fun fetchProducts(collection: Storefront.Collection, callback: (ArrayList<Storefront.Product>, String?) -> Unit) {
        // When the node is not a Collection, the extractor gives null, and the callback gets the
        // items collected so far with an error.
        fetchPages(ArrayList(), null, { ClientQuery.queryForProducts(collection, Constant.PAGE_SIZE, it) },
            { (it.node as? Storefront.Collection)?.products?.let { page -> Pair(page.edges.map { edge -> Pair(edge.cursor, edge.node) }, page.pageInfo.hasNextPage) } },
            callback)
    }

    /**
     * Stores every page of variants on the product itself and hands back an empty list, to which
     * the caller adds the product's variants.
     */
    fun fetchVariants(product: Storefront.Product, callback: (ArrayList<Storefront.ProductVariant>, String?) -> Unit) {
        // Edges are collected instead of nodes, so they can be put back as the connection's edges,
        // 100 per request.
        fetchPages(ArrayList<Storefront.ProductVariantEdge>(), null, { ClientQuery.queryForVariants(product, 100, it) },
            { (it.node as? Storefront.Product)?.variants?.let { page -> Pair(page.edges.map { edge -> Pair(edge.cursor, edge) }, page.pageInfo.hasNextPage) } },
            { edges, error ->
                if (error.isNullOrEmpty()) {
                    // On an error, product.variants is left as it was.
                    product.variants = Storefront.ProductVariantConnection().apply { this.edges = edges }
                }
                // The callback always receives an empty list. The variants are on the product
                // itself.
                callback(ArrayList(), error)
            })
    }

    fun createCart(cartItems: ArrayList<CartItem>, callback: (Storefront.Checkout?, String?) -> Unit) {
        // A mutation rather than a query. When the shop reports errors, checkout is null and the
        // error text is passed on.
        enqueue(graphClient.mutateGraph(ClientQuery.queryForCreateCart(cartItems))) { data, error -> callback(data?.checkoutCreate?.checkout, error) }
    }

    /**
     * Requests page after page, each after the last cursor of the one before, until the shop
     * says there is no next page.
     */
    private fun <T> fetchPages(items: ArrayList<T>, cursor: String?, pageQuery: (String?) -> Storefront.QueryRootQuery,
                               page: (Storefront.QueryRoot) -> Pair<List<Pair<String, T>>, Boolean>?,
                               callback: (ArrayList<T>, String?) -> Unit) {
        // Example: a first page of 25 items with hasNextPage true leads to a second call with the
        // 25th edge's cursor. That call adds its items to the same list, until a page says there
        // is no next page. An error on a later page hands over the items gathered so far together
        // with the error.
        query(pageQuery(cursor)) { data, error ->
            val result = data?.let(page)
            if (result == null) {
                callback(items, error ?: "Not found")
            } else {
                result.first.forEach { items.add(it.second) }
                // An empty page ends the loop even when hasNextPage is true, because it has no
                // last cursor to continue from.
                if (result.second && result.first.isNotEmpty()) {
                    fetchPages(items, result.first.last().first, pageQuery, page, callback)
                } else {
                    callback(items, null)
                }
            }
        }
    }

    private fun query(query: Storefront.QueryRootQuery, callback: (Storefront.QueryRoot?, String?) -> Unit) =
        enqueue(graphClient.queryGraph(query), callback)

    /**
     * Sends the call and reports its data, or the shop's errors or the failure as one message, on
     * the main thread.
     */
    private fun <T : AbstractResponse<T>> enqueue(call: GraphCall<T>, callback: (T?, String?) -> Unit) {
        call.enqueue(object : GraphCall.Callback<T> {
            override fun onResponse(response: GraphResponse<T>) {
                // Errors from the shop win, even when the response also carries data.
                if (response.hasErrors()) callback(null, response.formatErrorMessage()) else callback(response.data(), null)
            }

            // A failure with no message falls back to a fixed text, so the error argument is never
            // null on failure.
            override fun onFailure(error: GraphError) = callback(null, error.message ?: "Request failed")
        }, Handler(Looper.getMainLooper()))
    }
}
