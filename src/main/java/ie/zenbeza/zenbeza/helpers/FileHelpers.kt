package ie.zenbeza.zenbeza.helpers

import java.util.UUID

object FileHelpers {

    /**
     * A name that no other upload shares.
     */
    fun createRandomName(): String = UUID.randomUUID().toString()
}
