/*
 * Selector that returns null for any item, ignoring its argument.
 */
package com.nortetix.sleep

private object AccountAppealNullLambda : ((Any?) -> Nothing?) {
    override fun invoke(item: Any?): Nothing? { return null }
}
