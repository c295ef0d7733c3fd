@file:JvmName("ProductOptionsActivityKt")

package ie.zenbeza.zenbeza.activities

// Size unit depends on the shop region
fun String.formatSize(): String {
    // The region is the literal "ie", so this always appends "cm": "30x40" gives "30x40cm".
    return when ("ie"){
        "uk", "ie" -> "${this}cm"
        "us" -> "${this}\""
        else -> this
    }
}
