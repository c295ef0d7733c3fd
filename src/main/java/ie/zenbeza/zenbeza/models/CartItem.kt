package ie.zenbeza.zenbeza.models

import com.shopify.buy3.Storefront

import java.io.Serializable

/**
 * One line of the cart: the chosen variant, its preview, the photos printed on it and how many.
 */
class CartItem(val product: Storefront.Product,
               val variant: Storefront.ProductVariant,
               val imagePreviewURL: String,
               val imageURLs: ArrayList<String>,
               var quantity: Int) : Serializable
