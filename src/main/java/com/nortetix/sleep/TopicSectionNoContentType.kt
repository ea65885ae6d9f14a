package com.nortetix.sleep

/**
 * Returns null for every item, giving all items one shared content type.
 */
object TopicSectionNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
