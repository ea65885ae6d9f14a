/*
 * Returns null as the content type for every item, whatever its value.
 */
package com.nortetix.sleep

object AddressBookNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
