/*
 * Shows the metal supervision screen through a destination object built around the nav controller;
 * invoke ignores the back-stack entry and passes only the controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.MetalSupervisionScreen

internal class MetalSupervisionDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        MetalSupervisionScreen(navController = navController)
    }
}

@Composable
internal fun AnimatedContentScope.metalSupervisionScreen(navController: NavHostController) =
    with(MetalSupervisionDestination(navController)) { invoke(currentBackStackEntry()) }
