/*
 * Wraps DepartmentsScreen in a route object; invoke shows the screen with the navigation
 * controller given at construction.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.DepartmentsScreen

class DepartmentsScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        DepartmentsScreen(navController)
    }
}

/**
 * Builds a fresh route on each call and invokes it with this scope and the entry returned by
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.departmentsScreen(navController: NavHostController) =
    DepartmentsScreenRoute(navController)(this, currentBackStackEntry())
