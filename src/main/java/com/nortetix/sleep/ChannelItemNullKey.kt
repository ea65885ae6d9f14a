package com.nortetix.sleep

// Default item key: no key for any item.
internal object ChannelItemNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; every item, null included, yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
