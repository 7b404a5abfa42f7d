/*
 * Maps a back-stack entry to the 3D viewer screen, passing it the controller plus the equipment id
 * and name taken from the entry's arguments; the extension creates the lambda and runs it in the
 * current scope.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.Equipment3DViewerScreen

// Экран 3D просмотра
internal fun Equipment3DViewerDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { backStackEntry: NavBackStackEntry ->
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        // A missing name argument yields an empty name rather than null, so the screen always
        // receives a non-null string.
        val equipmentName = backStackEntry.arguments?.getString("equipmentName") ?: ""
        Equipment3DViewerScreen(navController, equipmentId, equipmentName)
    }
}

@Composable
internal fun AnimatedContentScope.equipment3dViewerScreen(navController: NavHostController) =
    Equipment3DViewerDestination(navController)(this, currentBackStackEntry())
