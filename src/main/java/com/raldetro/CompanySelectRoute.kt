/*
 * Renders the company selection screen for a navigation destination. The extension builds a route
 * holding the controller and invokes it with its own animation scope and the current back-stack
 * entry.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.CompanySelectScreen

internal class CompanySelectRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = CompanySelectScreen(navController)
}

/**
 * Entry point for the navigation graph: the receiver is the scope passed on to the route.
 */
@Composable
internal fun AnimatedContentScope.companySelectScreen(navController: NavHostController) =
    CompanySelectRoute(navController)(this, currentBackStackEntry())
