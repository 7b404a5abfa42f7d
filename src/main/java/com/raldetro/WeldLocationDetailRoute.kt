/*
 * Renders the weld location detail destination by pulling an equipment id and name out of the back
 * stack entry's string arguments and passing them, with the NavHostController, to
 * WeldLocationDetailScreen. The extension function below builds the route and invokes it with the
 * current entry.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.WeldLocationDetailScreen

/**
 * Navigation destination content showing the weld location detail of an equipment,
 * read from the "equipmentId" and URL-encoded "equipmentName" arguments.
 */
class WeldLocationDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The argument arrives as a string; "7" gives 7, and a missing or non-numeric value falls
        // back to 0.
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
            val equipmentNameEncoded = backStackEntry.arguments?.getString("equipmentName") ?: ""
            // UTF-8 decoding turns "Pump%231" into "Pump#1"; when decode throws on a malformed
            // escape the encoded text is passed through unchanged rather than crashing
            // composition.
            val equipmentName = try {
                java.net.URLDecoder.decode(equipmentNameEncoded, java.nio.charset.StandardCharsets.UTF_8.toString())
            } catch (e: Exception) {
                equipmentNameEncoded
            }
            WeldLocationDetailScreen(
                navController = navController,
                equipmentId = equipmentId,
                equipmentName = equipmentName
            )
        
    }
}

/**
 * Builds a new route on each call and invokes it with this scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.weldLocationDetailScreen(navController: NavHostController) =
    WeldLocationDetailRoute(navController)(this, currentBackStackEntry())
