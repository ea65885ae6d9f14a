package com.nortetix.sleep

/**
 * Returns null for every item, so no item gets its own key.
 */
object MyVideosDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
