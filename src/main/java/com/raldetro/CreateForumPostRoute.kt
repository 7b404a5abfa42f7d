/*
 * Renders the forum post creation screen. The extension builds a route around the controller and
 * calls it with its animation scope and the current back-stack entry; the screen needs only the
 * controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.CreateForumPostScreen

internal class CreateForumPostRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = CreateForumPostScreen(navController)
}

@Composable
internal fun AnimatedContentScope.createForumPostScreen(navController: NavHostController) =
    CreateForumPostRoute(navController)(this, currentBackStackEntry())
