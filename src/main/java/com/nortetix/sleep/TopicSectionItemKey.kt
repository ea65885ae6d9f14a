/*
 * Turns a list index into the caller's key for that pair.
 */
package com.nortetix.sleep

class TopicSectionItemKey(private val key: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
