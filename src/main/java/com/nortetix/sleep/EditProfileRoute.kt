/*
 * Shows EditProfileScreen, whose trailing callback pops this route off the back stack.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun EditProfileRoute(nav: NavHostController) = EditProfileScreen { nav.popBackStack() }
