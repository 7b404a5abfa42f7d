/*
 * Builds the login screen destination; it needs no route arguments, so the back-stack entry is
 * ignored and only the controller reaches LoginScreen.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.LoginScreen

// Экран входа
internal fun LoginDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    // The lambda still accepts the entry so the returned type has the same shape as the
    // argument-reading destinations.
    return { _: NavBackStackEntry ->
        LoginScreen(navController)
    }
}

@Composable
internal fun AnimatedContentScope.loginScreen(navController: NavHostController) =
    LoginDestination(navController)(this, currentBackStackEntry())
