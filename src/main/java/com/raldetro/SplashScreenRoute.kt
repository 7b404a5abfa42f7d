/*
 * Wraps SplashScreen in a route object; invoke shows it with the navigation controller stored at
 * construction.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.SplashScreen

class SplashScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SplashScreen(navController)
    }
}

/**
 * Creates a new route per call and invokes it with this scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.splashScreen(navController: NavHostController) =
    SplashScreenRoute(navController)(this, currentBackStackEntry())
