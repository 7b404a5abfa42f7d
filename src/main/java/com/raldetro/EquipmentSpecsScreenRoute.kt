/*
 * Shows EquipmentSpecsScreen for the category given in the back stack entry's arguments, passing
 * the navigation controller along; the extension at the bottom invokes this route from a
 * navigation destination.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentSpecsScreen
import kotlin.text.toIntOrNull

class EquipmentSpecsScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val arguments = backStackEntry.arguments
        val categoryIdStr = arguments?.getString("categoryId")
        // A missing or non-integer id falls back to 0, so "7" gives 7 but "x" gives 0.
        val categoryId = categoryIdStr?.toIntOrNull() ?: 0
        val categoryName = arguments?.getString("categoryName") ?: ""
        EquipmentSpecsScreen(
            navController = navController,
            categoryId = categoryId,
            categoryName = categoryName
        )
    }
}

@Composable
internal fun AnimatedContentScope.equipmentSpecsScreen(navController: NavHostController) =
    EquipmentSpecsScreenRoute(navController)(this, currentBackStackEntry())
