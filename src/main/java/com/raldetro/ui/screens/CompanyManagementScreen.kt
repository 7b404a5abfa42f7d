/*
 * Shows the company management menu: a top bar with a back button, then a column of four
 * full-width cards. Each card navigates to its own route: departments, members, units or equipment
 * categories. The entries are plain data rebuilt on each composition, and the loop below turns
 * every entry into a clickable card. Adding a menu item therefore needs only one more GridItem in
 * the list.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * 企业管理：部门、成员、机组和设备类别的入口
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyManagementScreen(navController: NavController) {
    // Each entry pairs a title and an icon with the navigation call that runs on tap. Each route
    // string must match a destination registered in the navigation graph, or navigate fails.
    val items = listOf(
        GridItem("部门管理", Icons.Default.Groups) { navController.navigate("departments") },
        GridItem("成员管理", Icons.Default.Person) { navController.navigate("members") },
        GridItem("机组管理", Icons.Default.Factory) { navController.navigate("units") },
        GridItem("设备类别", Icons.Default.Category) { navController.navigate("equipment_categories") }
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("企业管理") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The whole card is the click target, so a tap anywhere on the row runs the entry's
            // action.
            items.forEach { item ->
                Card(modifier = Modifier.fillMaxWidth().clickable(onClick = item.onClick)) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon is decorative; a null contentDescription leaves screen readers
                        // with the title text beside it.
                        Icon(item.icon, contentDescription = null)
                        Text(item.title, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}
