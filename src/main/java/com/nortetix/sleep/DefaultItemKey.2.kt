package com.nortetix.sleep

/**
 * Always returns null, whatever item it is given.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
