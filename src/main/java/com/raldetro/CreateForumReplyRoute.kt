/*
 * Shows the reply creation screen for one forum post. The extension passes the current back-stack
 * entry into the route, which parses the post id from the entry's arguments before composing.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.CreateForumReplyScreen

internal class CreateForumReplyRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The id is read as a string: "42" gives 42, while no arguments, no key or text like "abc"
        // all fall back to 0.
        val postId = backStackEntry.arguments?.getString("postId")?.toIntOrNull() ?: 0
        CreateForumReplyScreen(navController = navController, postId = postId)
    }
}

@Composable
internal fun AnimatedContentScope.createForumReplyScreen(navController: NavHostController) =
    CreateForumReplyRoute(navController)(this, currentBackStackEntry())
