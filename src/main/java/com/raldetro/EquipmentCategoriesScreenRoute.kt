/*
 * Wraps EquipmentCategoriesScreen in a route object; invoke shows it with the navigation
 * controller held since construction.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentCategoriesScreen

class EquipmentCategoriesScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        EquipmentCategoriesScreen(navController)
    }
}

/**
 * Each call creates a new route and invokes it with this animated scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.equipmentCategoriesScreen(navController: NavHostController) =
    EquipmentCategoriesScreenRoute(navController)(this, currentBackStackEntry())
