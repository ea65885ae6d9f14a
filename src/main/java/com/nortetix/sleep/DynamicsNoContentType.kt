package com.nortetix.sleep

// Default content type for lazy list items: none.
object DynamicsNoContentType : (Any) -> Any? {
    /**
     * The item is ignored, so every item gets the same null type.
     */
    override fun invoke(p: Any): Any? = null
}
