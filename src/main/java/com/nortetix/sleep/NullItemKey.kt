/*
 * A key function that returns null for every item it receives.
 */
package com.nortetix.sleep

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
