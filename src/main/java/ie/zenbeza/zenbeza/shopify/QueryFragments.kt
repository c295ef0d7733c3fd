/*
 * Builds the field selections for Shopify Storefront GraphQL queries. Each function chains the
 * fields to request onto a query builder and returns that builder, so callers can nest it inside a
 * larger query. The connection functions ask for each edge's cursor and for pageInfo.hasNextPage,
 * and hand each node to the matching single-item function. The single-item functions reuse
 * standardImage, selectedOptions, shippingAddress and shippingRate, so editing one of those
 * helpers changes every query that nests it.
 */
package ie.zenbeza.zenbeza.shopify

import com.shopify.buy3.Storefront.CheckoutQuery
import com.shopify.buy3.Storefront.CollectionConnectionQuery
import com.shopify.buy3.Storefront.CollectionQuery
import com.shopify.buy3.Storefront.ImageQuery
import com.shopify.buy3.Storefront.MailingAddressQuery
import com.shopify.buy3.Storefront.ProductConnectionQuery
import com.shopify.buy3.Storefront.ProductQuery
import com.shopify.buy3.Storefront.ProductVariantConnectionQuery
import com.shopify.buy3.Storefront.ProductVariantQuery
import com.shopify.buy3.Storefront.SelectedOptionQuery
import com.shopify.buy3.Storefront.ShippingRateQuery
import com.shopify.buy3.Storefront.ShopQuery

object QueryFragments {

    fun shop(options: ShopQuery): ShopQuery {
        return options
            .name()
            .paymentSettings { it.countryCode().acceptedCardBrands().currencyCode() }
    }

    /**
     * The edge cursors let a caller request the page after a given edge, and hasNextPage tells
     * whether such a page exists.
     */
    fun collections(collections: CollectionConnectionQuery): CollectionConnectionQuery {
        return collections
            .edges({ edge ->
                edge.cursor()
                edge.node { collection(it) }
            })
            .pageInfo { it.hasNextPage() }
    }

    fun collection(collection: CollectionQuery): CollectionQuery {
        return collection
            .title()
            .description()
            .image { standardImage(it) }
    }

    fun products(products: ProductConnectionQuery): ProductConnectionQuery {
        return products
            .edges({ edge ->
                edge.cursor()
                edge.node { product(it) }
            })
            .pageInfo { it.hasNextPage() }
    }

    /**
     * Only the first 3 images and the first 100 variants are requested, and each variant here
     * carries only its price. A variant's title, image, availability and options come only through
     * variant().
     */
    fun product(product: ProductQuery): ProductQuery {
        return product
            .title()
            .productType()
            .description()
            .descriptionHtml()
            .createdAt()
            .handle()
            .onlineStoreUrl()
            .vendor()
            .images({ it.first(3) }, { it.edges { edge -> edge.node { standardImage(it) } } })
            .variants({ it.first(100) }, { it.edges { edge -> edge.node { it.price() } } })
    }

    /**
     * Uses the same cursor and hasNextPage paging as collections and products, with the full
     * variant() selection on each node.
     */
    fun variants(variants: ProductVariantConnectionQuery): ProductVariantConnectionQuery {
        return variants
            .edges({ edge ->
                edge.cursor()
                edge.node { variant(it) }
            })
            .pageInfo { it.hasNextPage() }
    }

    fun variant(variant: ProductVariantQuery): ProductVariantQuery {
        return variant
            .title()
            .image { standardImage(it) }
            .availableForSale()
            .compareAtPrice()
            .price()
            .selectedOptions { selectedOptions(it) }
    }

    internal fun standardImage(image: ImageQuery): ImageQuery {
        return image
            .transformedSrc({ it.maxHeight(400).maxWidth(400) })
            .altText()
            .id()
            .originalSrc()
    }

    internal fun selectedOptions(options: SelectedOptionQuery): SelectedOptionQuery {
        return options
            .name()
            .value()
    }

    fun checkout(options: CheckoutQuery): CheckoutQuery {
        return options
            .ready()
            .requiresShipping()
            .taxesIncluded()
            .email()
            .shippingAddress { shippingAddress(it) }
            .shippingLine { shippingRate(it) }
            .note()
            .lineItems({ it.first(250) }, { it.edges { edge -> edge.cursor(); edge.node { it.variant { it.price() }.title().quantity() } } })
            .webUrl()
            .currencyCode()
            .subtotalPrice()
            .totalTax()
            .totalPrice()
            .paymentDue()
    }

    /**
     * Selects the recipient name, phone and address lines, plus both country and province names
     * and their codes.
     */
    internal fun shippingAddress(options: MailingAddressQuery): MailingAddressQuery {
        return options
            .firstName()
            .lastName()
            .phone()
            .address1()
            .address2()
            .city()
            .country()
            .countryCodeV2()
            .province()
            .provinceCode()
            .zip()
    }

    /**
     * The handle identifies the chosen rate, alongside its display title and price.
     */
    internal fun shippingRate(options: ShippingRateQuery): ShippingRateQuery {
        return options
            .handle()
            .title()
            .price()
    }
}
