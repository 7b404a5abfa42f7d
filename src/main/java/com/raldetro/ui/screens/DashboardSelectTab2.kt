/*
 * A click handler that sets the shared selected-tab state to index 2.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableIntState

internal class DashboardSelectTab2(
    private val selectedTab: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 2
    }
}
