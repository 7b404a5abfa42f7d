/*
 * Shows a two-column grid of cards, each of which opens one metal supervision section by
 * navigating to a fixed route. GridItem bundles a title, an icon and a click action, and the grid
 * only renders them and hands each card's click to its action. The only other navigation is the
 * back button in the top bar.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * 金属监督首页：焊口位置、检验报告、服务公司、无损检测和监督计划的入口
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetalSupervisionScreen(navController: NavController) {
    // The list is rebuilt on each recomposition. Its order is the grid order, filled left to
    // right, so the five entries take three rows and the last row holds one card.
    val gridItems = listOf(
        GridItem("焊口位置", Icons.Default.LocationOn) { navController.navigate("weld_location_units") },
        GridItem("检验报告", Icons.Default.Description) { navController.navigate("inspection_reports") },
        GridItem("服务公司", Icons.Default.Business) { navController.navigate("service_companies") },
        GridItem("无损检测", Icons.Default.Search) { navController.navigate("nondestructive_testing") },
        GridItem("监督计划", Icons.Default.CalendarMonth) { navController.navigate("supervision_plan") }
    )
    // The grid is padded first by the Scaffold's insets and then by 16dp, so the cards clear the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("金属监督") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The whole card is clickable, so a tap anywhere on it runs the entry's navigate call.
            items(gridItems) { item ->
                Card(modifier = Modifier.fillMaxWidth().clickable(onClick = item.onClick)) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon has no content description because the title text below it
                        // names the card.
                        Icon(item.icon, contentDescription = null, modifier = Modifier.size(40.dp))
                        Text(item.title)
                    }
                }
            }
        }
    }
}
