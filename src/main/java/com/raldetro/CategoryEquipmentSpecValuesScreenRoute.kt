/*
 * Shows the spec-values screen for one equipment category, taking its id and name from the back
 * stack entry's arguments. Preferences, API service and database feed an initializer-backed
 * factory, and viewModel() uses it to get the EquipmentViewModel held by the current
 * ViewModelStoreOwner.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.api.RetrofitClient
import com.raldetro.database.AppDatabase
import com.raldetro.ui.screens.CategoryEquipmentSpecValuesScreen
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.EquipmentViewModel
import kotlin.text.toIntOrNull

class CategoryEquipmentSpecValuesScreenRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val arguments = backStackEntry.arguments
        val categoryIdStr = arguments?.getString("categoryId")
        // A missing or non-numeric argument becomes 0, so "12" gives 12 while "abc" or no argument
        // gives 0.
        val categoryId = categoryIdStr?.toIntOrNull() ?: 0
        val categoryName = arguments?.getString("categoryName") ?: ""
        val context = LocalContext.current
        // remember keeps these instances across recompositions; the API service needs the
        // preferences manager, so it is created second.
        val preferencesManager = remember { PreferencesManager(context) }
        val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
        val database = remember { AppDatabase.getDatabase(context) }
        // These are rebuilt on each recomposition, but viewModel() returns a view model already
        // stored in the owner, so the factory only acts on first creation.
        val initializer = EquipmentViewModelInitializer(apiService, database)
        val factory = InitializerViewModelFactoryBuilder().apply { addInitializer(EquipmentViewModel::class, initializer) }.build()
        val viewModelStoreOwner = LocalViewModelStoreOwner.current
        if (viewModelStoreOwner == null) {
            error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        }
        // Uses the owner's default extras when it offers them, otherwise empty ones;
        // EquipmentViewModelInitializer ignores them either way.
        val extras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
            viewModelStoreOwner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        val equipmentViewModel = viewModel(EquipmentViewModel::class.java, viewModelStoreOwner, null, factory, extras)
        CategoryEquipmentSpecValuesScreen(categoryId, categoryName, navController, equipmentViewModel)
    }
}

@Composable
internal fun AnimatedContentScope.categoryEquipmentSpecsScreen(navController: NavHostController) =
    CategoryEquipmentSpecValuesScreenRoute(navController)(this, currentBackStackEntry())
