/*
 * Composable button that hands its title, enabled flag, modifier and click handler to
 * PrimaryButton.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun GradientButton(title: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) =
    PrimaryButton(title, enabled, modifier, onClick)
