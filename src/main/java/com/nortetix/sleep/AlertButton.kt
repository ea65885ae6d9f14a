/*
 * Describes one alert button: title, bold and destructive flags, and a click action defaulting to
 * nothing.
 */
package com.nortetix.sleep

data class AlertButton(
    val title: String,
    val bold: Boolean = false,
    val destructive: Boolean = false,
    val onClick: () -> Unit = {}
)
