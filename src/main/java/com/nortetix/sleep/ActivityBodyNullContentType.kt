package com.nortetix.sleep

/**
 * Yields null for any argument, so no item gets a content type.
 */
internal val ActivityBodyNullContentType: (Any?) -> Any? = { null }
