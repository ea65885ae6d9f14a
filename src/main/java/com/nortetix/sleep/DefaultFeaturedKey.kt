package com.nortetix.sleep

/**
 * Key function that returns null for every item.
 */
internal object DefaultFeaturedKey : (Any?) -> Any? {
    override fun invoke(
        item: Any?
    ): Any? = null
}
