/*
 * Shows the history screen for one weld location. The extension passes the current back-stack
 * entry to the route, which parses the location id from its arguments and composes the screen with
 * it and the controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.NDTWeldLocationHistoryScreen

internal class NDTWeldLocationHistoryRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A string such as "15" becomes 15; an absent argument or unparsable text gives 0.
        val weldLocationId = backStackEntry.arguments?.getString("weldLocationId")?.toIntOrNull() ?: 0

        // Named arguments keep the id and controller bound to the right parameters.
        NDTWeldLocationHistoryScreen(
            navController = navController,
            weldLocationId = weldLocationId
        )
    }
}

@Composable
internal fun AnimatedContentScope.ndtWeldLocationHistoryScreen(navController: NavHostController) =
    NDTWeldLocationHistoryRoute(navController)(this, currentBackStackEntry())
