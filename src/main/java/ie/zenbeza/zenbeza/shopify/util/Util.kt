package ie.zenbeza.zenbeza.shopify.util

import ie.zenbeza.zenbeza.shopify.ShopifyClient

import java.text.NumberFormat
import java.util.Currency

object Util {

    /**
     * Formats an amount in the shop's currency, or in euro until the shop is known.
     */
    fun currencyFormatted(value: Number): String {
        val code = ShopifyClient.sharedClient().shop?.paymentSettings?.currencyCode?.name ?: "EUR"
        val format = NumberFormat.getCurrencyInstance()
        format.currency = try { Currency.getInstance(code) } catch (e: IllegalArgumentException) { Currency.getInstance("EUR") }
        return format.format(value)
    }
}
