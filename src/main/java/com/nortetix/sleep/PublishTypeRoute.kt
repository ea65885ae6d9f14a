package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Same screen as PublishRoute, but with editId fixed at 1.
 */
@Composable
fun PublishTypeRoute(nav: NavHostController) = PublishScreen(
    editId = 1,
    onBack = { nav.popBackStack() }
)
