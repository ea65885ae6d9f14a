/*
 * A key function that returns null for every item it is given.
 */
package com.nortetix.sleep


internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
