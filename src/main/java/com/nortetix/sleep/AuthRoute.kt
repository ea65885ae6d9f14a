package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * The value given to onOpenWeb becomes the route segment after "web/"; back pops the login screen.
 */
@Composable
fun AuthRoute(nav: NavHostController) =
    LoginScreen(
        onBack = { nav.popBackStack() },
        onOpenWeb = { nav.navigate("web/$it") }
    )
