package com.nortetix.sleep

/**
 * A content-type function that ignores its item and always returns null.
 */
internal object NullContentType : Function1<Any?, Any?> {
  override fun invoke(it: Any?): Any? {
    return null
  }
}
