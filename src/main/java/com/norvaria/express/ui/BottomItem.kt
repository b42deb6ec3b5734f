package com.norvaria.express.ui

import androidx.compose.runtime.Composable

/**
 * Data-class equality compares the icon lambda by reference.
 */
internal data class BottomItem(
    val route: String,
    val label: String,
    val icon: @Composable () -> Unit
)
