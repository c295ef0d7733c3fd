/*
 * Shared configuration values, read through the companion object as Constant.X: list sizing
 * numbers plus credentials for Dropbox, Shopify and Yotpo.
 */
package ie.zenbeza.zenbeza

interface Constant {
    companion object {
        val PAGE_SIZE = 10
        val THRESHOLD = 10
        val DropboxAPIKey = "YOUR_DROPBOX_API_KEY"
        val DropboxAPISecret = "YOUR_DROPBOX_API_SECRET"
        /**
         * TCWApplication.onCreate reads this token to build the app-wide Dropbox client.
         */
        val DropboxAccessToken = "YOUR_DROPBOX_ACCESS_TOKEN"
        val DropboxDevAPIKey = "YOUR_DROPBOX_DEV_API_KEY"
        val DropboxDevAPISecret = "YOUR_DROPBOX_DEV_API_SECRET"
        val DropboxDevAccessToken = "YOUR_DROPBOX_DEV_ACCESS_TOKEN"

        //Shopify
        val ShopifyDomain = "your-shop.myshopify.com"
        val ShopifyStorefrontAccessToken = "YOUR_SHOPIFY_STOREFRONT_ACCESS_TOKEN"

        //Yotpo
        val YotpoAPIKey = "YOUR_YOTPO_API_KEY"
    }
}
