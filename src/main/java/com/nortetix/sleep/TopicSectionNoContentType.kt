package com.nortetix.sleep

/**
 * Returns null for every index, giving all items one shared content type.
 */
object TopicSectionNoContentType : (Any?) -> Any? { override fun invoke(index: Any?): Any? = null }
