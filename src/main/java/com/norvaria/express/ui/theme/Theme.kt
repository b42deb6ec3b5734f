/*
 * Builds the app's Material 3 theme from fixed light and dark colour schemes, picking one from
 * darkTheme, which defaults to the system setting. The chosen scheme goes through animateScheme,
 * which runs one colour animation per listed role and copies the animated values onto the target
 * scheme. MaterialTheme then supplies that animated scheme to content. Roles animateScheme does
 * not list, such as tertiary or error, take the target scheme's value at once.
 */
package com.norvaria.express.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

/**
 * Only the light scheme uses Primary; the dark scheme sets its own primary colour.
 */
private val Primary = Color(0xFF43A047)
private val TextPrimaryLight = Color(0xFF2F3A45)
private val TextSecondaryLight = Color(0xFF556070)

private val LightColors = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCFEED6),
    onPrimaryContainer = Color(0xFF0B1B10),
    secondary = Color(0xFF9CA3AF),
    onSecondary = TextPrimaryLight,
    background = Color(0xFFF9FAFB),
    onBackground = TextPrimaryLight,
    surface = Color(0xFFF6F7F8),
    onSurface = TextPrimaryLight,
    surfaceVariant = Color(0xFFECEFF1),
    onSurfaceVariant = TextSecondaryLight,
    outline = Color(0xFFE1E4E8)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF81C784),
    onPrimary = Color(0xFF0B0F0D),
    primaryContainer = Color(0xFF2E7D32),
    onPrimaryContainer = Color(0xFFEAFFEA),
    secondary = Color(0xFF9CA3AF),
    onSecondary = Color(0xFFE5E7EB),
    background = Color(0xFF0B0F0D),
    onBackground = Color(0xFFE5E7EB),
    surface = Color(0xFF111827),
    onSurface = Color(0xFFE5E7EB),
    surfaceVariant = Color(0xFF1F2937),
    onSurfaceVariant = Color(0xFFCBD5E1),
    outline = Color(0xFF374151)
)

@Composable
private fun animColor(target: Color, label: String, durationMs: Int): Color {
    // animateColorAsState keeps its state across recompositions, so a new target that arrives
    // mid-fade starts from the current colour and reaches the target over durationMs, which is 320
    // by default from animateScheme.
    val v by animateColorAsState(targetValue = target, animationSpec = tween(durationMs), label = label)
    return v
}

/**
 * Smoothly animates the main scheme colours towards [target], so switching
 * between the light and dark scheme fades instead of jumping.
 */
@Composable
private fun animateScheme(target: ColorScheme, durationMs: Int = 320): ColorScheme {
    // Each animColor call owns a remembered animation tied to its call position, so these calls
    // must stay unconditional and in a fixed order; the label only names the animation for
    // tooling.
    val p = animColor(target.primary, "primary", durationMs)
    val op = animColor(target.onPrimary, "onPrimary", durationMs)
    val s = animColor(target.secondary, "secondary", durationMs)
    val os = animColor(target.onSecondary, "onSecondary", durationMs)
    val bg = animColor(target.background, "background", durationMs)
    val obg = animColor(target.onBackground, "onBackground", durationMs)
    val surf = animColor(target.surface, "surface", durationMs)
    val osurf = animColor(target.onSurface, "onSurface", durationMs)
    val sv = animColor(target.surfaceVariant, "surfaceVariant", durationMs)
    val osv = animColor(target.onSurfaceVariant, "onSurfaceVariant", durationMs)
    val outline = animColor(target.outline, "outline", durationMs)
    val pc = animColor(target.primaryContainer, "primaryContainer", durationMs)
    val opc = animColor(target.onPrimaryContainer, "onPrimaryContainer", durationMs)

    // copy keeps every role not animated above at the target's value, so those roles switch
    // without fading.
    return target.copy(
        primary = p, onPrimary = op,
        primaryContainer = pc, onPrimaryContainer = opc,
        secondary = s, onSecondary = os,
        background = bg, onBackground = obg,
        surface = surf, onSurface = osurf,
        surfaceVariant = sv, onSurfaceVariant = osv,
        outline = outline
    )
}

@Composable
fun DokonTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // On a switch, target changes at once, while the animated scheme fades towards it over 320 ms.
    val target = if (darkTheme) DarkColors else LightColors
    val animated = animateScheme(target)

    MaterialTheme(
        colorScheme = animated,
        content = content
    )
}
