/*
 * Builds the app's navigation graph and the root composable that hosts it. MainNavGraph is a
 * function object handed to NavHost as its builder. When it is invoked, it registers each route
 * string with the screen to compose, and every screen shares the one NavHostController it was
 * built with. RaldeTroRoot creates and remembers that controller, wraps the host in MaterialTheme
 * and starts at "splash". currentBackStackEntry lets code composed inside a destination reach that
 * destination's NavBackStackEntry, which holds the route's arguments.
 */
package com.raldetro

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.raldetro.ui.screens.ChatScreen
import com.raldetro.ui.screens.DashboardScreen
import com.raldetro.ui.screens.JoinCompanyScreen
import com.raldetro.ui.screens.ProfileScreen

/**
 * Implementing (NavGraphBuilder) -> Unit lets an instance be passed directly as NavHost's builder
 * lambda. The controller is captured here so each destination navigates the same host rather than
 * creating its own.
 */
private class MainNavGraph(
    private val navController: NavHostController
) : (NavGraphBuilder) -> Unit {
    /**
     * Each "{name}" segment in a route is a path argument, stored as a string in the destination's
     * back-stack entry. A route matches only when its number of segments matches too. For example,
     * "weld_location_equipments/7/A" matches the two-argument pattern, while
     * "weld_location_equipments/7/A/3/B" matches the four-argument one, so the two registrations
     * below with the same prefix do not collide.
     */
    override fun invoke(graph: NavGraphBuilder) {
        graph.composable("splash") {
            splashScreen(navController)
        }
        graph.composable("login") {
            loginScreen(navController)
        }
        graph.composable("register") {
            registerScreen(navController)
        }
        graph.composable("company_select") {
            companySelectScreen(navController)
        }
        graph.composable("create_company") {
            createCompanyScreen(navController)
        }
        graph.composable("join_company") {
            JoinCompanyScreen(navController)
        }
        graph.composable("dashboard") {
            DashboardScreen(navController)
        }
        graph.composable("profile") {
            ProfileScreen(navController)
        }
        // Only this destination unpacks its arguments here and passes them as parameters. For
        // example, navigating to "chat/42/Ann" gives userId "42" and userName "Ann".
        graph.composable("chat/{userId}/{userName}") { backStackEntry ->
            val userId = backStackEntry.arguments?.getString("userId") ?: ""
            // If the bundle or key is absent, the Elvis fallback substitutes an empty string, so
            // ChatScreen always receives non-null values.
            val userName = backStackEntry.arguments?.getString("userName") ?: ""
            ChatScreen(navController, userId, userName)
        }
        graph.composable("company_management") {
            companyManagementScreen(navController)
        }
        graph.composable("departments") {
            departmentsScreen(navController)
        }
        graph.composable("members") {
            membersScreen(navController)
        }
        graph.composable("units") {
            unitsScreen(navController)
        }
        graph.composable("equipment_categories") {
            equipmentCategoriesScreen(navController)
        }
        // The screens for argument routes from here on receive only the controller. Their path
        // values remain available through this destination's back-stack entry.
        graph.composable("category_equipment_specs/{categoryId}/{categoryName}") {
            categoryEquipmentSpecsScreen(navController)
        }
        graph.composable("equipment_specs/{categoryId}/{categoryName}") {
            equipmentSpecsScreen(navController)
        }
        graph.composable("spec_default_values/{specId}/{specName}") {
            specDefaultValuesScreen(navController)
        }
        graph.composable("equipment_spec_values/{equipmentId}/{equipmentName}/{categoryId}") {
            equipmentSpecValuesScreen(navController)
        }
        graph.composable("equipment_spec_values_list/{equipmentId}/{equipmentName}") {
            equipmentSpecValuesListScreen(navController)
        }
        graph.composable("equipment_2d_photos/{equipmentId}/{equipmentName}") {
            equipment2dPhotosScreen(navController)
        }
        graph.composable("equipment_3d_viewer/{equipmentId}/{equipmentName}") {
            equipment3dViewerScreen(navController)
        }
        graph.composable("photo_viewer/{photoId}/{equipmentId}/{equipmentName}") {
            photoViewerScreen(navController)
        }
        graph.composable("equipment_component_settings/{equipmentId}/{equipmentName}") {
            equipmentComponentSettingsScreen(navController)
        }
        graph.composable("equipment_management") {
            equipmentManagementScreen(navController)
        }
        graph.composable("unit_equipments/{unitId}/{unitName}") {
            unitEquipmentsScreen(navController)
        }
        // This route carries four arguments, so a target route must supply all four segments in
        // this order to reach equipmentChildrenScreen.
        graph.composable("equipment_children/{unitId}/{unitName}/{parentEquipmentId}/{parentEquipmentName}") {
            equipmentChildrenScreen(navController)
        }
        graph.composable("equipment_detail/{equipmentId}/{equipmentName}") {
            equipmentDetailScreen(navController)
        }
        graph.composable("metal_supervision") {
            metalSupervisionScreen(navController)
        }
        graph.composable("weld_location_units") {
            weldLocationUnitsScreen(navController)
        }
        graph.composable("weld_location_equipments/{unitId}/{unitName}") {
            weldLocationEquipmentsScreen(navController)
        }
        graph.composable("weld_location_equipments/{unitId}/{unitName}/{parentEquipmentId}/{parentEquipmentName}") {
            weldLocationChildEquipmentsScreen(navController)
        }
        graph.composable("weld_location_detail/{equipmentId}/{equipmentName}") {
            weldLocationDetailScreen(navController)
        }
        graph.composable("inspection_reports") {
            inspectionReportsScreen(navController)
        }
        graph.composable("service_companies") {
            serviceCompaniesScreen(navController)
        }
        graph.composable("nondestructive_testing") {
            nondestructiveTestingScreen(navController)
        }
        graph.composable("supervision_plan") {
            supervisionPlanScreen(navController)
        }
        graph.composable("ndt_weld_locations/{equipmentId}/{componentId}") {
            ndtWeldLocationsScreen(navController)
        }
        graph.composable("ndt_weld_location_history/{weldLocationId}") {
            ndtWeldLocationHistoryScreen(navController)
        }
        graph.composable("create_forum_post") {
            createForumPostScreen(navController)
        }
        graph.composable("forum_post_detail/{postId}") {
            forumPostDetailScreen(navController)
        }
        graph.composable("create_forum_reply/{postId}") {
            createForumReplyScreen(navController)
        }
        graph.composable("special_equipment_categories") {
            specialEquipmentCategoriesScreen(navController)
        }
        graph.composable("special_equipment_list/{categoryName}") {
            specialEquipmentListScreen(navController)
        }
        graph.composable("feed_detail/{feedId}") {
            feedDetailScreen(navController)
        }
    }
}

/**
 * The app's root: the theme around the navigation host, starting at the splash screen.
 */
@Composable
fun RaldeTroRoot() {
    // rememberNavController keeps the same controller across recompositions, so the back stack
    // survives when RaldeTroRoot recomposes.
    val navController = rememberNavController()
    MaterialTheme {
        // startDestination must name a route registered by MainNavGraph. "splash" is registered
        // there, so the host opens on splashScreen. The same controller is given both to NavHost
        // and to the builder, so navigation calls made from any screen act on this host.
        NavHost(navController = navController, startDestination = "splash", builder = MainNavGraph(navController))
    }
}

/**
 * The back-stack entry of the destination being composed: NavHost provides each destination's
 * entry as its ViewModelStoreOwner.
 */
@Composable
internal fun currentBackStackEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry
