/*
 * Opens the photo viewer for one photo of one piece of equipment, building the view model it needs
 * on the spot. invoke reads the photo and equipment arguments, assembles preferences, API service
 * and database, and passes an EquipmentViewModel made from them to PhotoViewerScreen.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.PhotoViewerScreen
import com.raldetro.viewmodel.EquipmentViewModel

internal class PhotoViewerDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Missing or non-numeric ids become 0, and a missing equipmentName becomes an empty
        // string.
        val photoId = backStackEntry.arguments?.getString("photoId")?.toIntOrNull() ?: 0
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        val equipmentName = backStackEntry.arguments?.getString("equipmentName") ?: ""
        val context = androidx.compose.ui.platform.LocalContext.current
        // remember keeps these objects across recompositions of this entry; preferencesManager
        // must exist first because the API service is built from it.
        val preferencesManager = remember { com.raldetro.utils.PreferencesManager(context) }
        val apiService = remember { com.raldetro.api.RetrofitClient.createApiService(preferencesManager) }
        val database = remember { com.raldetro.database.AppDatabase.getDatabase(context) }
        // The factory's initializer runs only when the current ViewModelStoreOwner holds no
        // EquipmentViewModel yet, so later compositions reuse the existing instance.
        val equipmentViewModel: EquipmentViewModel = viewModel(
            factory = androidx.lifecycle.viewmodel.viewModelFactory {
                initializer {
                    EquipmentViewModel(apiService, database)
                }
            }
        )
        PhotoViewerScreen(
            navController = navController,
            photoId = photoId,
            equipmentId = equipmentId,
            equipmentName = equipmentName,
            equipmentViewModel = equipmentViewModel
        )
    }
}

@Composable
internal fun AnimatedContentScope.photoViewerScreen(navController: NavHostController) =
    with(PhotoViewerDestination(navController)) { invoke(currentBackStackEntry()) }
