/*
 * Maps a back-stack entry to the default values screen for one spec, reading a spec id and spec
 * name instead of equipment arguments; the extension constructs the lambda and invokes it with its
 * scope.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.SpecDefaultValuesScreen

// Экран значений по умолчанию
internal fun SpecDefaultValuesDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { backStackEntry: NavBackStackEntry ->
        val specId = backStackEntry.arguments?.getString("specId")?.toIntOrNull() ?: 0
        val specName = backStackEntry.arguments?.getString("specName") ?: ""
        SpecDefaultValuesScreen(navController, specId, specName)
    }
}

@Composable
internal fun AnimatedContentScope.specDefaultValuesScreen(navController: NavHostController) =
    SpecDefaultValuesDestination(navController)(this, currentBackStackEntry())
