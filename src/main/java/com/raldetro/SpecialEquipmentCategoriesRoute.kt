/*
 * Renders the special equipment categories screen. The extension creates a route around the
 * controller and invokes it with its animation scope and the current back-stack entry; the screen
 * receives only the controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.SpecialEquipmentCategoriesScreen

internal class SpecialEquipmentCategoriesRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) =
        SpecialEquipmentCategoriesScreen(navController = navController)
}

/**
 * Entry point for the navigation graph; the receiver scope becomes the route's scope argument.
 */
@Composable
internal fun AnimatedContentScope.specialEquipmentCategoriesScreen(navController: NavHostController) =
    SpecialEquipmentCategoriesRoute(navController)(this, currentBackStackEntry())
