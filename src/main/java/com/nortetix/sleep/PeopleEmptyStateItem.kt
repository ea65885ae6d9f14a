/*
 * Renders the empty-list placeholder for a people list, choosing text and icon from kind.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Diversity1
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.runtime.Composable

class PeopleEmptyStateItem(private val kind: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
    // Only "friends" gets a subtitle; "fans" has its own icon, and any other kind, unknown ones
    // included, falls back to the following state.
    if (kind == "friends") EmptyState("还没有好友", "互相关注后就会成为好友", Icons.Outlined.Group)
    else if (kind == "fans") EmptyState("还没有粉丝", icon = Icons.Outlined.Diversity1)
    else EmptyState("还没有关注", icon = Icons.Outlined.PersonAdd)
    }
}
