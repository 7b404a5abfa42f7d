/*
 * Maps a back-stack entry to the spec values list screen, handing it the controller with the
 * equipment id and name from the entry's arguments; the extension builds the lambda and calls it
 * directly.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentSpecValuesListScreen

// Экран списка значений параметров
internal fun EquipmentSpecValuesListDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { backStackEntry: NavBackStackEntry ->
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        val equipmentName = backStackEntry.arguments?.getString("equipmentName") ?: ""
        EquipmentSpecValuesListScreen(navController, equipmentId, equipmentName)
    }
}

@Composable
internal fun AnimatedContentScope.equipmentSpecValuesListScreen(navController: NavHostController) =
    EquipmentSpecValuesListDestination(navController)(this, currentBackStackEntry())
