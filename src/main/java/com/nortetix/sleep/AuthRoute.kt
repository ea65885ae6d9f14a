package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Login done pops the login screen; the policies open in the screen's own sheet.
 */
@Composable
fun AuthRoute(nav: NavHostController) =
    LoginScreen(
        onDone = { nav.popBackStack() }
    )
