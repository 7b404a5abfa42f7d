/*
 * Renders the inspection report list destination: the extension function below wraps the
 * NavHostController in a route and invokes it, and the route only shows InspectionReportListScreen
 * with that same controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.InspectionReportListScreen

/**
 * Navigation destination content showing the inspection report list screen.
 */
class InspectionReportListRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            InspectionReportListScreen(navController = navController)
        
    }
}

/**
 * Creates a new route on each call and hands it this scope plus the entry returned by
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.inspectionReportsScreen(navController: NavHostController) =
    InspectionReportListRoute(navController)(this, currentBackStackEntry())
