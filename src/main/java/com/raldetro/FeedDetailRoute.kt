/*
 * Shows the detail screen for one feed item. The extension hands the current back-stack entry to
 * the route, which parses the feed id argument and passes it with the controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.FeedDetailScreen

internal class FeedDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // "12" becomes 12; missing arguments, a missing key or non-numeric text all give 0 instead
        // of failing.
        val feedId = backStackEntry.arguments?.getString("feedId")?.toIntOrNull() ?: 0
        FeedDetailScreen(navController = navController, feedId = feedId)
    }
}

@Composable
internal fun AnimatedContentScope.feedDetailScreen(navController: NavHostController) =
    FeedDetailRoute(navController)(this, currentBackStackEntry())
