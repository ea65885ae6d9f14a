package com.nortetix.sleep

// Default content type for feedback list items: none.
object FeedbackNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all feedback rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
