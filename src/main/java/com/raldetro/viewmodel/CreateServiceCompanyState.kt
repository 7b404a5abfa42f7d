/*
 * Four states for creating a service company; Idle and Loading are singletons, while Success and
 * Error carry values.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ServiceCompanyItem

sealed class CreateServiceCompanyState {
    object Idle : CreateServiceCompanyState()
    object Loading : CreateServiceCompanyState()
    data class Success(val serviceCompany: ServiceCompanyItem) : CreateServiceCompanyState()
    data class Error(val message: String) : CreateServiceCompanyState()
}
