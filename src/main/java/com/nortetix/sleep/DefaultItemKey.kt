package com.nortetix.sleep

import kotlin.jvm.internal.Lambda

/**
 * Key function that returns null for every item, including null items.
 */
internal object DefaultItemKey : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
