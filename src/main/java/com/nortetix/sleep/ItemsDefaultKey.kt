package com.nortetix.sleep

/** Default per-item lambda for a lazy list: yields null for every item. */
internal class ItemsDefaultKey : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
