/*
 * Models loading service companies as idle, loading, success with a ServiceCompanyItem list, or an
 * error message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ServiceCompanyItem

sealed class ServiceCompaniesState {
    object Idle : ServiceCompaniesState()
    object Loading : ServiceCompaniesState()
    data class Success(val serviceCompanies: List<ServiceCompanyItem>) : ServiceCompaniesState()
    data class Error(val message: String) : ServiceCompaniesState()
}
