/*
 * Turns an index into the key of the user at that position.
 */
package com.nortetix.sleep

class UserKeyLookup(
    private val key: (NearUser) -> Any,
    private val items: List<NearUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
