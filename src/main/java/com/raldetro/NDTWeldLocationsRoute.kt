/*
 * Shows the weld locations screen for a piece of equipment, optionally narrowed to one component.
 * The extension hands the current back-stack entry to the route, which parses both ids from its
 * arguments; the equipment id always resolves to a number, the component id may stay null.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.NDTWeldLocationsScreen

internal class NDTWeldLocationsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // "3" gives 3; absent or non-numeric text falls back to 0.
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        val componentIdStr = backStackEntry.arguments?.getString("componentId")
        // A literal "null" argument or a blank one means no component
        val componentId = if (componentIdStr != "null" && !componentIdStr.isNullOrBlank()) {
            // toIntOrNull can still return null, so text like "x7" also means no component, unlike
            // the equipment id, which defaults to 0.
            componentIdStr.toIntOrNull()
        } else null

        NDTWeldLocationsScreen(
            navController = navController,
            equipmentId = equipmentId,
            componentId = componentId
        )
    }
}

@Composable
internal fun AnimatedContentScope.ndtWeldLocationsScreen(navController: NavHostController) =
    NDTWeldLocationsRoute(navController)(this, currentBackStackEntry())
