/*
 * Builds Storefront GraphQL query and mutation objects without sending them, so the caller must
 * execute each one through a client. Read queries cover the shop, its currency settings, and paged
 * lists of collections, a collection's products and a product's variants, with field selection
 * delegated to QueryFragments. Paged builders take a page size and an optional cursor, where a
 * null cursor starts at the first page. The cart path turns CartItem objects into checkout line
 * items with custom attributes, wraps them in a checkout input and hands that to the private
 * mutation builder.
 */
package ie.zenbeza.zenbeza.shopify

import com.shopify.buy3.Storefront
import ie.zenbeza.zenbeza.models.CartItem

class ClientQuery {

    /**
     * Holds stateless builder functions, so callers use them without creating a ClientQuery
     * instance.
     */
    companion object {

        fun queryForShopName(): Storefront.QueryRootQuery {
            return Storefront.query { rootQuery ->
                rootQuery.shop { it.name() }
            }
        }

        fun queryForShop(): Storefront.QueryRootQuery {
            return Storefront.query { rootQuery ->
                rootQuery.shop { QueryFragments.shop(it) }
            }
        }

        fun queryForCurrency(): Storefront.QueryRootQuery {
            return Storefront.query { rootQuery ->
                rootQuery.shop { query ->
                    query.moneyFormat().paymentSettings { it.currencyCode() }
                }
            }
        }

        /**
         * Returns collections sorted by title, limit per page; pass the previous page's end cursor
         * to fetch the next page.
         */
        fun queryForCollections(
            limit: Int = 100,
            cursor: String? = null
        ): Storefront.QueryRootQuery {

            return Storefront.query { rootQuery ->
                rootQuery.collections(
                    { args ->
                        args
                            .first(limit)
                            .after(cursor)
                            .sortKey(Storefront.CollectionSortKeys.TITLE)
                    },
                    { connectionQuery -> QueryFragments.collections(connectionQuery) }
                )
            }
        }

        fun queryForProducts(
            collection: Storefront.Collection,
            limit: Int = 100,
            cursor: String? = null
        ): Storefront.QueryRootQuery {

            // Looks up the node by the collection's id, and onCollection only selects products
            // when that node is a collection.
            return Storefront.query { rootQuery ->
                rootQuery.node(collection.id) { rootQueryArguments ->
                    rootQueryArguments
                        .onCollection { collectionQuery ->
                            collectionQuery.products(
                                { args ->
                                    args
                                        .first(limit)
                                        .after(cursor)
                                },
                                { connectionQuery ->
                                    QueryFragments.products(connectionQuery)
                                }
                            )
                        }
                }
            }
        }

        fun queryForVariants(
            product: Storefront.Product,
            limit: Int = 100,
            cursor: String? = null
        ): Storefront.QueryRootQuery {

            // Same node lookup as for products, but by product id, selecting variants through
            // onProduct.
            return Storefront.query { rootQuery ->
                rootQuery.node(product.id) { rootQueryArguments ->
                    rootQueryArguments
                        .onProduct { productQuery ->
                            productQuery.variants(
                                { args ->
                                    args
                                        .first(limit)
                                        .after(cursor)
                                },
                                { connectionQuery ->
                                    QueryFragments.variants(connectionQuery)
                                }
                            )
                        }
                }
            }
        }

        /**
         * Builds one line item per cart entry in list order, so an empty list yields a checkout
         * input with no line items.
         */
        fun queryForCreateCart(cartItems: ArrayList<CartItem>): Storefront.MutationQuery {
            val lineItems: MutableList<Storefront.CheckoutLineItemInput> = ArrayList()

            cartItems.forEach {
                val customAttributes: MutableList<Storefront.AttributeInput> = ArrayList()
                customAttributes.add(Storefront.AttributeInput("_image-preview", it.imagePreviewURL))
                // The composite URL replaces every "preview.jpg" in the preview URL, e.g.
                // ".../a1/preview.jpg" becomes ".../a1/composite.jpg"; a URL without that text
                // passes through unchanged.
                customAttributes.add(Storefront.AttributeInput("_image-composite", it.imagePreviewURL.replace("preview.jpg", "composite.jpg")))

                // Edit-photo and image-name attributes are added only for items whose product
                // isPremade rejects.
                if(!isPremade(it.product)) {
                    // Numbering starts at 1, so three image URLs give _edit-photo1, _edit-photo2
                    // and _edit-photo3.
                    var index = 1
                    it.imageURLs.forEach { imageURL ->
                        customAttributes.add(Storefront.AttributeInput("_edit-photo$index", imageURL))
                        index++
                    }
                    // Joins product and variant titles with a space, e.g. "Mug" and "Large" give
                    // "Mug Large".
                    customAttributes.add(Storefront.AttributeInput("_image-name", "${it.product.title} ${it.variant.title}"))
                }

                // Quantity and variant id define the line, and the attributes collected above are
                // attached to it.
                lineItems.add(Storefront.CheckoutLineItemInput(it.quantity, it.variant.id).apply {  this.customAttributes = customAttributes})
            }

            val checkout = Storefront.CheckoutCreateInput().apply {
                this.lineItems = lineItems
                // Lets the checkout be created even when the shipping address is incomplete.
                allowPartialAddresses = true
            }

            return mutationForCreateCheckout(checkout)
        }

        /**
         * The response selects the created checkout's fields through QueryFragments.checkout.
         */
        private fun mutationForCreateCheckout(checkout: Storefront.CheckoutCreateInput): Storefront.MutationQuery {
            return Storefront.mutation { mutationQuery ->
                mutationQuery.checkoutCreate(checkout) {
                    it.checkout { checkoutQuery -> QueryFragments.checkout(checkoutQuery) }
                }
            }
        }
    }
}
