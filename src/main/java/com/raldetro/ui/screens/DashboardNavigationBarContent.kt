/*
 * Renders the five bottom navigation items, which share one MutableIntState holding the selected
 * tab index from 0 to 4. Each item counts as selected when the state equals its own index. Its
 * click handler, one of the DashboardSelectTab classes, writes that index back, so one click makes
 * every item recompose with the new selection. Content is a RowScope extension, so it has to be
 * called inside a row scope such as a navigation bar's content lambda.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class DashboardNavigationBarContent(
    private val selectedTab: MutableIntState
) {
    @Composable
    fun RowScope.Content() {
        // remember with no keys builds each handler object once for this call site and reuses it
        // on later recompositions. The handler reads nothing until it is clicked, so reusing it
        // never freezes an old tab value.
        NavigationBarItem(
            selected = selectedTab.intValue == 0,
            onClick = remember { DashboardSelectTab0(selectedTab) },
            icon = { Icon(Icons.Default.Home, contentDescription = "首页") },
            label = { Text("首页") }
        )
        NavigationBarItem(
            selected = selectedTab.intValue == 1,
            onClick = remember { DashboardSelectTab1(selectedTab) },
            icon = { Icon(Icons.Default.CardGiftcard, contentDescription = "保单") },
            label = { Text("保单") }
        )
        NavigationBarItem(
            selected = selectedTab.intValue == 2,
            onClick = remember { DashboardSelectTab2(selectedTab) },
            icon = { Icon(Icons.Default.CreditCard, contentDescription = "权益") },
            label = { Text("权益") }
        )
        NavigationBarItem(
            selected = selectedTab.intValue == 3,
            onClick = remember { DashboardSelectTab3(selectedTab) },
            icon = { Icon(Icons.Default.AccountBalanceWallet, contentDescription = "公积金") },
            label = { Text("公积金") }
        )
        // Index 4 is the highest value any handler writes, so selectedTab stays between 0 and 4
        // unless other code sets it directly.
        NavigationBarItem(
            selected = selectedTab.intValue == 4,
            onClick = remember { DashboardSelectTab4(selectedTab) },
            icon = { Icon(Icons.Default.Settings, contentDescription = "理赔") },
            label = { Text("理赔") }
        )
    }
}
