/*
 * Supplies EquipmentViewModel instances to an initializer-based factory from a fixed API service
 * and database.
 */
package com.raldetro

import androidx.lifecycle.viewmodel.CreationExtras
import com.raldetro.api.ApiService
import com.raldetro.database.AppDatabase
import com.raldetro.viewmodel.EquipmentViewModel

internal class EquipmentViewModelInitializer(
    private val apiService: ApiService,
    private val database: AppDatabase
) : Function1<CreationExtras, EquipmentViewModel> {
    /**
     * Ignores the creation extras; every call builds a new view model with the same two
     * dependencies.
     */
    override operator fun invoke(creationExtras: CreationExtras): EquipmentViewModel {
        return EquipmentViewModel(apiService, database)
    }
}
