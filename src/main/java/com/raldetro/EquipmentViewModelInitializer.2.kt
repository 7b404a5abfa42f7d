package com.raldetro

import androidx.lifecycle.viewmodel.CreationExtras
import com.raldetro.api.ApiService
import com.raldetro.database.AppDatabase
import com.raldetro.viewmodel.EquipmentViewModel

// Фабрика EquipmentViewModel для viewModel { ... }
internal fun EquipmentViewModelInitializer(
    apiService: ApiService,
    database: AppDatabase
): CreationExtras.() -> EquipmentViewModel = {
    EquipmentViewModel(apiService, database)
}
