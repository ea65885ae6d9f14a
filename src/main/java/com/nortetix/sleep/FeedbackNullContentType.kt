package com.nortetix.sleep

// Default content type for feedback list items: none.
object FeedbackNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all feedback rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
