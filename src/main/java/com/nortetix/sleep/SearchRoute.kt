/*
 * Opening a post or a user from search first pops the search route and then passes the chosen
 * string to the caller's matching callback.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun SearchRoute(
    nav: NavHostController,
    openPost: (String) -> Unit,
    openUser: (String) -> Unit
) = SearchScreen(
    onOpenPost = {
        nav.popBackStack()
        openPost(it)
    },
    onOpenUser = {
        nav.popBackStack()
        openUser(it)
    }
)
