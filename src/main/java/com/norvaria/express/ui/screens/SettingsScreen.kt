package com.norvaria.express.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    forceDark: Boolean,
    onForceDarkChange: (Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The card reads these states lazily, so it follows the theme while the curtain switches it.
    val card = SettingsCardContent(
        cardDelegate = animateColorAsState(colors.surfaceVariant, label = "card"),
        titleDelegate = animateColorAsState(colors.onSurface, label = "title"),
        subtitleDelegate = animateColorAsState(colors.onSurfaceVariant, label = "subtitle"),
        trackDelegate = animateColorAsState(if (forceDark) colors.primary else colors.outline, label = "track"),
        forceDark = forceDark,
        showCustomRedCircle = !forceDark,
        redThumb = Color(0xFFE53935),
        onToggleDark = onForceDarkChange,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sozlamalar") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp)
        ) {
            with(card) { Content() }
        }
    }
}
