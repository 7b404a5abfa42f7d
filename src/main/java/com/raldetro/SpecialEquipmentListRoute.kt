/*
 * Shows the equipment list for one named category. The extension passes the current back-stack
 * entry to the route, which reads the category name argument, URL-decodes it and composes the
 * screen with the decoded name and controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.SpecialEquipmentListScreen
import java.net.URLDecoder

internal class SpecialEquipmentListRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument falls back to an empty name, so decoding always receives a string.
        val categoryName = backStackEntry.arguments?.getString("categoryName") ?: ""
        // Reverses form encoding as UTF-8: "Lifting+Gear" and "Lifting%20Gear" both become
        // "Lifting Gear"; a malformed escape like "%zz" makes URLDecoder throw
        // IllegalArgumentException.
        val decodedName = URLDecoder.decode(categoryName, "UTF-8")
        SpecialEquipmentListScreen(navController = navController, categoryName = decodedName)
    }
}

@Composable
internal fun AnimatedContentScope.specialEquipmentListScreen(navController: NavHostController) =
    SpecialEquipmentListRoute(navController)(this, currentBackStackEntry())
