/*
 * Renders the supervision plan list destination: the extension function below builds a route
 * around the NavHostController and invokes it, which shows SupervisionPlanListScreen with that
 * controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.SupervisionPlanListScreen

/**
 * Navigation destination content showing the supervision plan list screen.
 */
class SupervisionPlanListRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            SupervisionPlanListScreen(navController = navController)
        
    }
}

/**
 * Creates the route anew on each call and invokes it with this scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.supervisionPlanScreen(navController: NavHostController) =
    SupervisionPlanListRoute(navController)(this, currentBackStackEntry())
