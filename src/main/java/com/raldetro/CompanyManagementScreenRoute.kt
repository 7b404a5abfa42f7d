/*
 * Wraps CompanyManagementScreen in a route object whose invoke needs only the stored navigation
 * controller to show it.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.CompanyManagementScreen

class CompanyManagementScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CompanyManagementScreen(navController)
    }
}

/**
 * A navigation destination calls this: it makes a new route and invokes it with this scope and the
 * entry from currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.companyManagementScreen(navController: NavHostController) =
    CompanyManagementScreenRoute(navController)(this, currentBackStackEntry())
