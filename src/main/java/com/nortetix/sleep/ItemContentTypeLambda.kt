/*
 * Adapts a per-item contentType function to the index-based form, looking up items[index] first.
 */
package com.nortetix.sleep

internal class ItemContentTypeLambda<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<T>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? {
    return contentType(this@ItemContentTypeLambda.items[it])
  }
}
