package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.MembersScreen

/**
 * Wraps MembersScreen in a route object; invoke shows it using the navigation controller stored at
 * construction.
 */
class MembersScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MembersScreen(navController)
    }
}

/**
 * Creates a new route per call and invokes it with this scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.membersScreen(navController: NavHostController) =
    MembersScreenRoute(navController)(this, currentBackStackEntry())
