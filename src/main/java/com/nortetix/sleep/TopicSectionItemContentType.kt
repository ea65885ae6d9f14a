/*
 * Turns a list index into the caller's content type for that topic pair.
 */
package com.nortetix.sleep

class TopicSectionItemContentType(private val contentType: (Pair<String, String>) -> Any?, private val items: List<Pair<String, String>>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
