/*
 * One menu entry, where title and onClick are required and icon and both flags default to off.
 */
package com.nortetix.sleep

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuItem(
    val title: String,
    val icon: ImageVector? = null,
    val destructive: Boolean = false,
    val groupStart: Boolean = false,
    val onClick: () -> Unit
)
