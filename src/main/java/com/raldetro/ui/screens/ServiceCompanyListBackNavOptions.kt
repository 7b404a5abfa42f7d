/*
 * Pops the back stack to metal_supervision without removing it, and launches single-top so the
 * destination is not stacked twice.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object ServiceCompanyListBackNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        opts.popUpTo("metal_supervision") { inclusive = false }
        opts.launchSingleTop = true
    }
}
