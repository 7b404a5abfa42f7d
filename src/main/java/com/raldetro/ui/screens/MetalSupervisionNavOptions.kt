/*
 * Navigation options that pop back to the metal_supervision route, keeping that entry, and avoid
 * duplicating the top destination.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object MetalSupervisionNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        opts.popUpTo("metal_supervision") { inclusive = false }
        opts.launchSingleTop = true
    }
}
