/*
 * Maps a back-stack entry to the spec values screen using three route arguments: equipment id,
 * equipment name and category id; the extension builds the lambda and invokes it with its own
 * scope.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentSpecValuesScreen

// Экран значений параметров оборудования
internal fun EquipmentSpecValuesDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { backStackEntry: NavBackStackEntry ->
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        val equipmentName = backStackEntry.arguments?.getString("equipmentName") ?: ""
        // Like the equipment id, the category id is parsed from a string, so a missing or
        // unparsable value such as "x" becomes 0 instead of throwing.
        val categoryId = backStackEntry.arguments?.getString("categoryId")?.toIntOrNull() ?: 0
        EquipmentSpecValuesScreen(navController, equipmentId, equipmentName, categoryId)
    }
}

@Composable
internal fun AnimatedContentScope.equipmentSpecValuesScreen(navController: NavHostController) =
    EquipmentSpecValuesDestination(navController)(this, currentBackStackEntry())
