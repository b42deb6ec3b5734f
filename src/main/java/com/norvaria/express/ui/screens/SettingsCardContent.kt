/*
 * Renders one settings row with a dark-mode icon, a title, a subtitle and a switch, on a
 * card-coloured background. The caller supplies the colours as Compose State objects, along with
 * the current forceDark flag and a toggle callback. The card keeps no toggle state of its own.
 * When showCustomRedCircle is set, the switch thumb is drawn as a red circle instead of the
 * default white thumb.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Colours come in as State so that each read happens inside Content, and a change to any of them
 * recomposes only this row.
 */
internal class SettingsCardContent(
    private val cardDelegate: State<Color>,
    private val titleDelegate: State<Color>,
    private val subtitleDelegate: State<Color>,
    private val trackDelegate: State<Color>,
    private val forceDark: Boolean,
    private val showCustomRedCircle: Boolean,
    private val redThumb: Color,
    private val onToggleDark: (Boolean) -> Unit
) {
    /**
     * These delegated properties read State.value on every access, so Compose tracks the reads
     * made during Content's composition.
     */
    private val cardColor by cardDelegate
    private val titleColor by titleDelegate
    private val subtitleColor by subtitleDelegate
    private val trackColor by trackDelegate

    /**
     * As a ColumnScope extension member, this can only be called inside a Column, with an instance
     * as receiver, for example with(card) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        // Card background behind the dark mode row
        Box(modifier = Modifier.background(cardColor)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(Icons.Filled.DarkMode, contentDescription = null, tint = titleColor)
                    Column(modifier = Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Qorong'ulik mavzusi", color = titleColor, style = MaterialTheme.typography.titleMedium)
                        // The subtitle label follows forceDark; any value other than true shows
                        // the system-theme label.
                        Text(if (forceDark) "Yoqilgan" else "(Sistema) mavzusi", color = subtitleColor, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The checked state comes only from forceDark, so a tap just calls onToggleDark.
                // The switch moves only once the caller rebuilds the card with the new value. Both
                // states use the same track colour, so only the thumb position shows the state.
                // thumbContent is set for both states, so the red circle also covers the white
                // checked thumb.
                Switch(
                    checked = forceDark,
                    onCheckedChange = onToggleDark,
                    colors = SwitchDefaults.colors(
                        // The unchecked thumb is hidden when the custom red circle is drawn instead
                        checkedThumbColor = Color.White,
                        checkedTrackColor = trackColor,
                        checkedBorderColor = Color.Transparent,
                        uncheckedThumbColor = if (showCustomRedCircle) Color.Transparent else Color.White,
                        uncheckedTrackColor = trackColor,
                        uncheckedBorderColor = Color.Transparent
                    ),
                    thumbContent = if (showCustomRedCircle) { { RedThumb(redThumb) } } else null
                )
            }
        }
    }
}

/** Fills the switch thumb with a red circle; drawn in place of the hidden unchecked thumb. */
@Composable
private fun RedThumb(color: Color) {
    // fillMaxSize makes the circle fill the whole thumb-content slot the Switch provides.
    Box(modifier = Modifier.fillMaxSize().background(color, CircleShape))
}
