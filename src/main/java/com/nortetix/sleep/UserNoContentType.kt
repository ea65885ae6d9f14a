/*
 * Ignores its argument and returns null for every item passed in.
 */
package com.nortetix.sleep

object UserNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
