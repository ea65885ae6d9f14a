package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Same screen as PublishRoute, but with initialMode fixed at 1 (视频，发到推荐).
 */
@Composable
fun PublishTypeRoute(nav: NavHostController) = PublishScreen(
    initialMode = 1,
    onDone = { nav.popBackStack() }
)
