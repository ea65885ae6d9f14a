/*
 * Holds a topic's id and name and passes both to onTopic when invoked.
 */
package com.nortetix.sleep

internal class TopicSectionTopicClick(private val onTopic: (String, String) -> Unit, private val id: String, private val name: String) : () -> Unit {
    override fun invoke() {
        onTopic(id, name)
    }
}
