/*
 * Shows VideoCommentsScreen for the entry's "id" argument and passes login through.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

@Composable
fun VideoCommentsRoute(entry: NavBackStackEntry, login: () -> Unit) = VideoCommentsScreen(arg("id", entry), login)
