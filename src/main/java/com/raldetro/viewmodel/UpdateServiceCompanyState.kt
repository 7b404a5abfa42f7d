/*
 * Service company update states, where Success holds a non-null ServiceCompanyItem and Error holds
 * a message string.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ServiceCompanyItem

// تحديث شركة خدمة
sealed class UpdateServiceCompanyState {
    object Idle : UpdateServiceCompanyState()
    object Loading : UpdateServiceCompanyState()
    data class Success(val serviceCompany: ServiceCompanyItem) : UpdateServiceCompanyState()
    data class Error(val message: String) : UpdateServiceCompanyState()
}
