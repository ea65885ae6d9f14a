package com.nortetix.sleep

/**
 * Gives null for every item, so no item gets its own key.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
