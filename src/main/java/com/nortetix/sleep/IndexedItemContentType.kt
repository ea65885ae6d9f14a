/*
 * Content-type lookup that reads items[index], throwing when out of range, yet returns null.
 */
package com.nortetix.sleep

class IndexedItemContentType(private val items: List<SleepClip>) :
    (Int) -> Any? {
    /** 条目内容类型不区分，统一为 null。 */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
