/*
 * Wraps the app in a theme that turns dark when either the stored force-dark setting or the system
 * asks for it, and animates each switch with a curtain drawn over the screen. desiredDark is what
 * the settings want, while appliedDark is what the theme shows. A launched effect drops the drop
 * Animatable from 0 to 1, swaps appliedDark while the screen is covered, then raises it back to 0.
 * The Box's size callback supplies screenHeightPx, which both gates the animation and scales the
 * curtain. After each composition, a side effect matches the system bars to appliedDark.
 */
package com.norvaria.express

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.norvaria.express.data.store.SettingsStore
import com.norvaria.express.ui.AppRoot
import com.norvaria.express.ui.theme.DokonTheme
import kotlinx.coroutines.delay

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsMainActivity {
    internal val lambda_1: @Composable () -> Unit = {
        val ctx = LocalContext.current
        val settingsStore = remember { SettingsStore(ctx) }
        val forceDark by settingsStore.forceDarkFlow().collectAsState(initial = false)
        val systemDark = isSystemInDarkTheme()
        val desiredDark = forceDark || systemDark

        var appliedDark by remember { mutableStateOf(desiredDark) }

        val drop = remember { Animatable(0f) } // 0 -> 1 (curtain down), then 1 -> 0 (curtain up)
        var screenHeightPx by remember { mutableStateOf(0f) }

        LaunchedEffect(desiredDark, screenHeightPx) {
            // The effect restarts whenever desiredDark or the height changes; if the applied theme
            // already matches, it only clears a curtain that a cancelled run left partway down.
            if (desiredDark == appliedDark) {
                // Snapping to 0 hides the overlay at once, because the curtain is only drawn while
                // drop is above 0.
                drop.snapTo(0f)
                return@LaunchedEffect
            }

            if (screenHeightPx <= 0f) {
                // Layout not measured yet — apply instantly.
                appliedDark = desiredDark
                // The effect is keyed on screenHeightPx, so the first measured height restarts it,
                // and it then finds the two values already equal.
                return@LaunchedEffect
            }

            // Starting from 0 makes a change that arrives mid-animation begin a fresh drop from
            // the top rather than from the current position.
            drop.snapTo(0f)
            drop.animateTo(1f, animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing))

            // Curtain covers everything now -> perform swap
            delay(16)
            // This recomposes DokonTheme with the new scheme while it is hidden, and the next
            // animateTo reveals it over 260 ms.
            appliedDark = desiredDark

            drop.animateTo(0f, animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing))
        }

        DokonTheme(darkTheme = appliedDark) {
            val view = LocalView.current

            // Sync system bars + Navigation Bar contrast with app theme.
            val bgArgb = MaterialTheme.colorScheme.background.toArgb()
            SideEffect {
                // The cast requires the view's context to be a ComponentActivity, or it throws
                // ClassCastException.
                val activity = (view.context as ComponentActivity)
                val window = activity.window

                WindowCompat.setDecorFitsSystemWindows(window, false)

                // The lambdas ignore the resources they are given and return appliedDark, so the
                // bars follow the app theme rather than the system setting.
                activity.enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(bgArgb, bgArgb) { appliedDark },
                    navigationBarStyle = SystemBarStyle.auto(bgArgb, bgArgb) { appliedDark },
                )

                val controller = WindowInsetsControllerCompat(window, view)
                // Light bar appearance means dark icons, so they are used only with the light
                // theme.
                val useDarkIcons = !appliedDark
                controller.isAppearanceLightStatusBars = useDarkIcons
                controller.isAppearanceLightNavigationBars = useDarkIcons
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { size -> screenHeightPx = size.height.toFloat() }
            ) {
                // AppRoot is placed first so that the Canvas below is drawn over it.
                AppRoot()

                if (drop.value > 0f && screenHeightPx > 0f) {
                    // For a height of 2000 px and a drop of 0.25, the band is 500 px tall from the
                    // top, and coerceIn keeps it between 0 and the height.
                    val h = (screenHeightPx * drop.value).coerceIn(0f, screenHeightPx)
                    // The colour is chosen from appliedDark, so it switches to the other colour at
                    // the moment of the swap.
                    val curtainColor = if (appliedDark) Color(0xFFF9FAFB) else Color(0xFF0B0F0D)
                    Canvas(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        drawRect(
                            color = curtainColor,
                            size = Size(size.width, h)
                        )
                    }
                }
            }
        }
    }
}
