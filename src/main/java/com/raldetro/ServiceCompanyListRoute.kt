/*
 * Renders the service company list destination: the extension function below wraps the
 * NavHostController in a route and invokes it, which shows ServiceCompanyListScreen with that
 * controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.ServiceCompanyListScreen

/**
 * Navigation destination content showing the service company list screen.
 */
class ServiceCompanyListRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            ServiceCompanyListScreen(navController = navController)
        
    }
}

/**
 * Each call creates a new route and invokes it with this scope and the entry returned by
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.serviceCompaniesScreen(navController: NavHostController) =
    ServiceCompanyListRoute(navController)(this, currentBackStackEntry())
