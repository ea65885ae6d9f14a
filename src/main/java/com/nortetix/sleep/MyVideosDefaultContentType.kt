package com.nortetix.sleep

/**
 * Returns null for every item, so all items share one content type.
 */
object MyVideosDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
