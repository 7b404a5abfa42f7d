/*
 * Landing screen for a user who has no company yet: a centred heading, a hint and two full-width
 * buttons that navigate to the join_company or create_company route.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * 尚未加入企业的用户在此选择创建企业或加入已有企业
 */
@Composable
fun CompanySelectScreen(navController: NavController) {
    // spacedBy with CenterVertically keeps 16 dp gaps between the children while centring the
    // whole group on the screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("选择企业", style = MaterialTheme.typography.headlineMedium)
        Text("您还没有加入任何企业")
        // Joining is the filled primary button and creating is the outlined secondary one. Neither
        // call pops this screen, so Back returns here.
        Button(onClick = { navController.navigate("join_company") }, modifier = Modifier.fillMaxWidth()) {
            Text("加入企业")
        }
        OutlinedButton(onClick = { navController.navigate("create_company") }, modifier = Modifier.fillMaxWidth()) {
            Text("创建企业")
        }
    }
}
