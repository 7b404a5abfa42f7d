/*
 * Fills a lazy list with one card per company; a card's edit or delete action puts that company
 * into the matching dialog state.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.raldetro.api.ServiceCompanyItem
import com.raldetro.viewmodel.ServiceCompaniesState

internal class ServiceCompanyListContent(
    private val state: ServiceCompaniesState,
    private val showEditDialog: MutableState<ServiceCompanyItem?>,
    private val showDeleteDialog: MutableState<ServiceCompanyItem?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Must only run when state is Success; any other state makes this cast throw.
        val serviceCompanies = (state as ServiceCompaniesState.Success).serviceCompanies
        lazyColumn.items(serviceCompanies) { serviceCompany ->
            val onEdit = remember(serviceCompany) { { showEditDialog.value = serviceCompany } }
            val onDelete = remember(serviceCompany) { { showDeleteDialog.value = serviceCompany } }
            ServiceCompanyCard(serviceCompany, onEdit, onDelete)
        }
    }
}
