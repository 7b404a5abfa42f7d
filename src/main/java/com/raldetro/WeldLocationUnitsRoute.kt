/*
 * Renders the weld location units destination: the extension function below wraps the
 * NavHostController in a route and invokes it, which shows WeldLocationUnitsScreen with that
 * controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.WeldLocationUnitsScreen

/**
 * Navigation destination content showing the weld location units screen.
 */
class WeldLocationUnitsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            WeldLocationUnitsScreen(navController = navController)
        
    }
}

/**
 * A new route is created on every call and invoked with this scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.weldLocationUnitsScreen(navController: NavHostController) =
    WeldLocationUnitsRoute(navController)(this, currentBackStackEntry())
