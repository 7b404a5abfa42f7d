/*
 * Renders the nondestructive testing destination: the extension function below builds a route
 * around the NavHostController and invokes it, and the route shows NondestructiveTestingScreen
 * with that controller and reads no arguments.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.NondestructiveTestingScreen

/**
 * Navigation destination content showing the nondestructive testing screen.
 */
class NondestructiveTestingRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            NondestructiveTestingScreen(navController = navController)
        
    }
}

/**
 * A new route object is built on every call, then invoked with this scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.nondestructiveTestingScreen(navController: NavHostController) =
    NondestructiveTestingRoute(navController)(this, currentBackStackEntry())
