/*
 * Navigates to the topic route; the name is URI-encoded so slashes or spaces stay inside one path
 * segment.
 */
package com.nortetix.sleep

import android.net.Uri
import androidx.navigation.NavHostController

internal class TopicClick(private val nav: NavHostController?, private val tid: String, private val name: String) : () -> Unit {
    override fun invoke() {
        nav?.navigate("topic/$tid/${Uri.encode(name)}")
    }
}
