/*
 * Maps a back-stack entry to the 2D photos screen, reading the equipment id and name from its
 * arguments; the extension builds that lambda and invokes it right away with its own scope.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.Equipment2DPhotosScreen

// Экран 2D фото
internal fun Equipment2DPhotosDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { backStackEntry: NavBackStackEntry ->
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        val equipmentName = backStackEntry.arguments?.getString("equipmentName") ?: ""
        Equipment2DPhotosScreen(navController, equipmentId, equipmentName)
    }
}

@Composable
internal fun AnimatedContentScope.equipment2dPhotosScreen(navController: NavHostController) =
    Equipment2DPhotosDestination(navController)(this, currentBackStackEntry())
