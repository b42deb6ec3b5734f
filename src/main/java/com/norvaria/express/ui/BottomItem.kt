package com.norvaria.express.ui

import androidx.compose.runtime.Composable

/**
 * File-private; data-class equality compares the icon lambda by reference.
 */
private data class BottomItem(
    val route: String,
    val label: String,
    val icon: @Composable () -> Unit
)
