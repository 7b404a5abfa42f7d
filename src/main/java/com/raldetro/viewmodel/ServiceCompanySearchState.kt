/*
 * Models a service-company search as idle, loading, success with a CompanySearchItem list, or an
 * error message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.CompanySearchItem

sealed class ServiceCompanySearchState {
    object Idle : ServiceCompanySearchState()
    object Loading : ServiceCompanySearchState()
    data class Success(val companies: List<CompanySearchItem>) : ServiceCompanySearchState()
    data class Error(val message: String) : ServiceCompanySearchState()
}
