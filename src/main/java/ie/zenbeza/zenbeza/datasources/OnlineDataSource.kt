package ie.zenbeza.zenbeza.datasources

/**
 * A stub implementation representing an online data source to determine if a source of images requires
 * signing in, etc. Subclass to provide support for a specific repository.
 *
 */
open class OnlineDataSource(resId: Int, dataSourceName: String) : BaseDataSource(resId, dataSourceName) {

    /**
     * Always true, so every online subclass needs sign-in unless it overrides this again.
     */
    override fun requiresAuthentication(): Boolean {
        return true
    }

}
