/*
 * Wraps UnitsScreen in a route object; invoke shows it with the navigation controller stored at
 * construction.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.UnitsScreen

class UnitsScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        UnitsScreen(navController)
    }
}

/**
 * Each call makes a new route and invokes it with this scope and currentBackStackEntry()'s entry.
 */
@Composable
internal fun AnimatedContentScope.unitsScreen(navController: NavHostController) =
    UnitsScreenRoute(navController)(this, currentBackStackEntry())
