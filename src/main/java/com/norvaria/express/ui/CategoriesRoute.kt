/*
 * Binds the categories screen to navigation: back pops the current entry, and a category click
 * opens the subcategories route with that category's id as a query argument.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvaria.express.ui.screens.CategoriesScreen

/**
 * Keeps the controller so both callbacks act on the host's back stack.
 */
internal class CategoriesRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        CategoriesScreen(
            onBack = { nav.popBackStack() },
            onCategoryClick = { catId ->
                nav.navigate("subcategories?categoryId=$catId")
            },
        )
    }
}
