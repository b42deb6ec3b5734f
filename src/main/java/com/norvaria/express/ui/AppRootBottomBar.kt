package com.norvaria.express.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AppRootBottomBar(
    visible: Boolean,
    bottomItems: List<BottomItem>,
    currentRoute: String?,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry?,
    homeScrollToTopSignal: MutableIntState,
) {
    if (!visible) return
    // Routes with arguments are compared by their base name.
    val baseRoute = (backStackEntry?.destination?.route ?: currentRoute)?.substringBefore('?')
    NavigationBar {
        bottomItems.forEach { item ->
            val selected = baseRoute == item.route
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (selected && item.route == Routes.HOME) {
                        // Tapping home again while on home asks the catalogue to scroll to the top.
                        homeScrollToTopSignal.intValue++
                    } else if (!selected) {
                        // Tabs sit directly above home, so Back from any tab returns to home.
                        nav.navigate(item.route) {
                            popUpTo(Routes.HOME)
                            launchSingleTop = true
                        }
                    }
                },
                icon = item.icon,
                label = { Text(item.label) },
            )
        }
    }
}
