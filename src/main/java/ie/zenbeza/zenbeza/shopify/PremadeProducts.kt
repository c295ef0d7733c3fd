/*
 * Maps each premade product kind to its product type string.
 */
package ie.zenbeza.zenbeza.shopify

enum class PremadeProducts(val type: String) {
    ARTWORK("Artworks"),
    GIFTCARDS("Gift Card"),
}
