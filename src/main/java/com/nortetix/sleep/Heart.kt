/*
 * Holds an id together with a screen position as an Offset.
 */
package com.nortetix.sleep

import androidx.compose.ui.geometry.Offset

internal class Heart(val id: Long, val at: Offset)
