package com.nortetix.sleep

/**
 * Content-type function that returns null for every item.
 */
internal object FeaturedNoContentType : (Any?) -> Any? {
    override fun invoke(
        item: Any?
    ): Any? = null
}
