/*
 * Returns null for every user, so no item gets its own content type.
 */
package com.nortetix.sleep

object NearbyItemsNoType : (NearUser) -> Any? {
    override operator fun invoke(item: NearUser): Any? = null
}
