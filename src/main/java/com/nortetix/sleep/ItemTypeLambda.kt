package com.nortetix.sleep

class ItemTypeLambda(private val items: List<*>) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(i: Int): Any? {
        // Read only so an out-of-range index still throws; the value is discarded.
        items[i]
        return null
    }
}
