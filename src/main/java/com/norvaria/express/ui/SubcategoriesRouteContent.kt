/*
 * Shows the subcategories of the category named in the route arguments and sends a chosen
 * subcategory id to the products route, whose screen reads it back as subcategoryId.
 */
package com.norvaria.express.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.ui.screens.SubcategoriesScreen

@Composable
@Suppress("UNUSED_PARAMETER")
internal fun SubcategoriesRouteContent(
    nav: NavHostController,
    backStack: NavBackStackEntry
) {
    // A missing or non-numeric categoryId falls back to 0.
    val catId = backStack.arguments?.getString("categoryId")?.toIntOrNull() ?: 0
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onSubcategory = remember(nav) { { subId: Int ->
        nav.navigate("products?subcategoryId=${subId}")
    } }
    SubcategoriesScreen(
        categoryId = catId,
        onBack = onBack,
        onSubcategory = onSubcategory
    )
}
