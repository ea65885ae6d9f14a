package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Uses PublishScreen's default initialMode (0, 动态), unlike PublishTypeRoute, which passes 1.
 */
@Composable
fun PublishRoute(nav: NavHostController) = PublishScreen(onDone = { nav.popBackStack() })
