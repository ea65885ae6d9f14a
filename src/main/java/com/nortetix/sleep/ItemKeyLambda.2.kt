package com.nortetix.sleep

internal class ItemKeyLambda<T>(
  private val key: Function1<T, Any>,
  private val items: List<T>,
) : Function1<Int, Any> {
  override fun invoke(it: Int): Any {
    // Turns a list index into that item's key; the index must be in range.
    return key(this@ItemKeyLambda.items[it])
  }
}
