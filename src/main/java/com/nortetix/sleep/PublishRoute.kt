package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Uses PublishScreen's default editId, unlike PublishTypeRoute, which passes 1.
 */
@Composable
fun PublishRoute(nav: NavHostController) = PublishScreen(onBack = { nav.popBackStack() })
