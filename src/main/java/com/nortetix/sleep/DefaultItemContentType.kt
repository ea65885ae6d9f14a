package com.nortetix.sleep

// items 的默认 contentType:恒为 null
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
