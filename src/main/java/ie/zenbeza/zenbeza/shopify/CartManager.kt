/*
 * Keeps a shopping cart of CartItem objects in memory and stores it in a private app file using
 * Java serialization. The shared instance reads the file once, when it is constructed. Each
 * quantity change, addition, removal or emptying edits the list, and by default goes through
 * saveCart. saveCart posts a cart-updated notification through ObservingService and then rewrites
 * the whole file. Totals are recomputed from the current list on each call.
 */
package ie.zenbeza.zenbeza.shopify

import android.content.Context
import ie.zenbeza.zenbeza.TCWApplication
import ie.zenbeza.zenbeza.helpers.NotificationHelpers
import ie.zenbeza.zenbeza.models.CartItem
import ie.zenbeza.zenbeza.utilities.ObservingService
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class CartManager {
    /**
     * Changing this after construction only affects later loads and saves, because init has
     * already read the default file.
     */
    var fileName = "cart.tcw"
    private var items = arrayListOf<CartItem>()

    init {
        loadCart()
    }

    companion object {
        internal val sharedInstance = CartManager()
    }

    fun subtotal(): Double {
        var total = 0.0

        // Each line adds price times quantity; a price of 2.5 with quantity 3 adds 7.5.
        items.forEach { total += (it.variant.price.toDouble() * it.quantity.toDouble()) }

        return total
    }

    fun itemCount(): Int {
        var total = 0

        items.forEach { total += it.quantity }

        return total
    }

    fun loadCart() {
        try {
            val fileInputStream = TCWApplication.context().openFileInput(fileName)
            val objectInputStream = ObjectInputStream(fileInputStream)
            // If opening or reading fails, the catch leaves items unchanged, which is empty at
            // startup.
            items = objectInputStream.readObject() as ArrayList<CartItem>

            objectInputStream.close()
            fileInputStream.close()
        } catch (e: Exception) {
            // File doesn't exist
        }
    }

    fun saveCart() {
        // Observers are notified before the write, so they are told even if the write then fails.
        postUpdated()

        try {
            val fileOutputStream = TCWApplication.context().openFileOutput(fileName, Context.MODE_PRIVATE)
            val objectOutputStream = ObjectOutputStream(fileOutputStream)
            objectOutputStream.writeObject(items)
            objectOutputStream.close()
            fileOutputStream.close()
        } catch (e: Exception) {
            // Save didn't complete successfully
        }
    }

    private fun postUpdated() {
        ObservingService.sharedService().postNotification(TCWApplication.context(), NotificationHelpers.cartUpdatedNotification, null)
    }

    private fun updateQuantity(quantity: Int, index: Int) {
        items[index].quantity = quantity
        if (quantity == 0) {
            // Passing false avoids a second notification and write, since saveCart runs just
            // below.
            removeItemAt(index, false)
        }

        saveCart()
    }

    private fun updateQuantity(quantity: Int, cartItem: CartItem) {
        cartItem.quantity = quantity

        if (quantity == 0) {
            // remove matches by equals; an item not in the list still has its quantity changed.
            items.remove(cartItem)
        }

        saveCart()
    }

    fun incrementQuantity(index: Int) {
        updateQuantity(items[index].quantity + 1, index)
    }

    fun incrementQuantity(cartItem: CartItem) {
        updateQuantity(cartItem.quantity + 1, cartItem)
    }

    fun decrementQuantity(index: Int) {
        updateQuantity(items[index].quantity - 1, index)
    }

    fun decrementQuantity(cartItem: CartItem) {
        updateQuantity(cartItem.quantity - 1, cartItem)
    }

    fun addCartItem(item: CartItem, save: Boolean = true) {
        items.add(item)

        if (save) {
            saveCart()
        }
    }

    fun removeItemAt(index: Int, save: Boolean = true) {
        items.removeAt(index)

        if (save) {
            saveCart()
        }
    }

    fun emptyCart() {
        items = arrayListOf()

        saveCart()
    }

    /**
     * Returns the live list itself, so changes made through it skip saving and notification.
     */
    fun cartItems(): ArrayList<CartItem> = items

}
