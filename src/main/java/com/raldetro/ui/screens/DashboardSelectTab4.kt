/*
 * A click handler that sets the shared selected-tab state to index 4.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableIntState

internal class DashboardSelectTab4(
    private val selectedTab: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 4
    }
}
