/*
 * Suspending logout entry point that delegates entirely to AppState's logout.
 */
package com.nortetix.sleep

internal suspend fun logoutApp() { AppState.logout() }
