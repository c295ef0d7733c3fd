package ie.zenbeza.zenbeza.helpers

/**
 * The names under which ObservingService notifications are posted and observed.
 */
object NotificationHelpers {
    const val imageSelectedNotification = "imageSelected"
    const val cartUpdatedNotification = "cartUpdated"
}
