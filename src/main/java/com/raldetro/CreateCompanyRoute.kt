/*
 * Renders the company creation screen for a navigation destination. The extension wraps the
 * controller in a route, then calls it with the animation scope and current back-stack entry; the
 * screen receives only the controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.CreateCompanyScreen

internal class CreateCompanyRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) =
        CreateCompanyScreen(navController = navController)
}

@Composable
internal fun AnimatedContentScope.createCompanyScreen(navController: NavHostController) =
    CreateCompanyRoute(navController)(this, currentBackStackEntry())
