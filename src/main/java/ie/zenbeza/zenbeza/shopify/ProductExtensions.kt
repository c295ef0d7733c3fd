package ie.zenbeza.zenbeza.shopify

import android.util.Base64

import com.shopify.buy3.Storefront

/**
 * A print's shape as whole numbers, e.g. 30 by 40 for the Size "30x40". Callers may replace
 * either side, as collage cells do.
 */
class Ratio(var width: Int, var height: Int)

/**
 * The shape of the variant's Size option ("30x40" gives 30:40); square when there is none.
 */
fun Storefront.ProductVariant.ratio(): Ratio {
    val size = selectedOptions?.firstOrNull { it.name == "Size" }?.value
    val sides = size?.toLowerCase()?.split("x")?.mapNotNull { it.trim().toIntOrNull() }
    return if (sides != null && sides.size == 2 && sides[1] != 0) Ratio(sides[0], sides[1]) else Ratio(1, 1)
}

/**
 * The ratio as one number, width over height: 0.75 for "30x40".
 */
fun singleValueRatio(variant: Storefront.ProductVariant): Double {
    val ratio = variant.ratio()
    return ratio.width.toDouble() / ratio.height
}

fun Storefront.Product.isCollage(): Boolean = productType.equals("Collage", ignoreCase = true)

/**
 * Express collages are the collages whose handle says so; the others are custom collages.
 */
fun Storefront.Product.isExpress(): Boolean = isCollage() && (handle ?: "").contains("express", ignoreCase = true)

/**
 * Premade products are printed from the shop's own artwork, so no photos are chosen for them.
 */
fun isPremade(product: Storefront.Product): Boolean = PremadeProducts.values().any { it.type == product.productType }

/**
 * The lowest price among the product's variants.
 */
fun Storefront.Product.basePrice(): java.math.BigDecimal =
    variants?.edges?.mapNotNull { it.node?.price }?.minOrNull() ?: java.math.BigDecimal.ZERO

fun Storefront.Product.imagesArray(): ArrayList<Storefront.Image> =
    ArrayList(images?.edges?.map { it.node } ?: listOf())

/**
 * The number at the end of the variant's global id ("gid://shopify/ProductVariant/1101" gives "1101").
 */
fun Storefront.ProductVariant.cleanId(): String {
    val decoded = String(Base64.decode(id.toString(), Base64.DEFAULT), Charsets.UTF_8)
    return decoded.substring(decoded.lastIndexOf('/') + 1)
}
