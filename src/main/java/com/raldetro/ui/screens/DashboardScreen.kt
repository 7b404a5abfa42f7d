/*
 * Main dashboard, which loads the current user once and shows an avatar action in the top bar and
 * a bottom navigation bar. The body switches between five tabs by index. The index is one saveable
 * state shared by the navigation bar content and the when block below. Tabs 0 to 3 are the home
 * grid, feeds, forum and contacts composables; tab 4 holds a button that opens the profile.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.UserViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val userViewModel: UserViewModel = viewModel(
        factory = viewModelFactory {
            // The view model receives the application context, which outlives this screen and its
            // activity.
            initializer { UserViewModel(apiService, context.applicationContext) }
        }
    )
    // Kept as a State object rather than read through a delegate, and handed to the avatar, which
    // reads the value itself.
    val userState = userViewModel.userState.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes; a fresh start opens tab
    // 0.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }

    // Fetches the user once, when the dashboard first enters composition.
    LaunchedEffect(Unit) {
        userViewModel.getUser()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RaldeTro") },
                actions = { with(DashboardTopBarAvatar(userState, navController)) { Content() } }
            )
        },
        bottomBar = {
            NavigationBar { with(DashboardNavigationBarContent(selectedTab)) { Content() } }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Any index outside 0 to 4 renders an empty body.
            when (selectedTab.intValue) {
                0 -> DashboardHomeTab(navController)
                1 -> FeedsTab(navController)
                2 -> ForumTab(navController)
                3 -> ContactsTab(navController)
                4 -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // DashboardProfileNavigation(navController) is used directly as the button's
                    // onClick handler.
                    Button(onClick = DashboardProfileNavigation(navController)) { Text("个人资料") }
                }
            }
        }
    }
}

/**
 * 首页：各管理模块的入口
 */
@Composable
private fun DashboardHomeTab(navController: NavController) {
    // Four module entries, each routed by its own string; the list is rebuilt on every
    // composition.
    val gridItems = listOf(
        GridItem("企业管理", Icons.Default.Business) { navController.navigate("company_management") },
        GridItem("设备管理", Icons.Default.PrecisionManufacturing) { navController.navigate("equipment_management") },
        GridItem("金属监督", Icons.Default.Construction) { navController.navigate("metal_supervision") },
        GridItem("特种设备", Icons.Default.Verified) { navController.navigate("special_equipment_categories") }
    )
    // Two fixed columns, so the four entries form a 2 × 2 grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        items(gridItems) { item ->
            Card(modifier = Modifier.fillMaxWidth().clickable(onClick = item.onClick)) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon is decorative; the title text below it carries the meaning for
                    // screen readers.
                    Icon(item.icon, contentDescription = null, modifier = Modifier.size(40.dp))
                    Text(item.title)
                }
            }
        }
    }
}
