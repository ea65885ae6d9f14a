package com.nortetix.sleep

// Default item content type: none for any item.
internal object ChannelItemNullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored; every item, null included, yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
