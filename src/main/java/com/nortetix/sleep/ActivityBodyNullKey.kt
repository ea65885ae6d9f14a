package com.nortetix.sleep

/**
 * Yields null for any argument, so no item gets an explicit key.
 */
internal val ActivityBodyNullKey: (Any?) -> Any? = { null }
