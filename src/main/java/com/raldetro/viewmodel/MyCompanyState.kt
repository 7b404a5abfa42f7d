/*
 * Company states with four cases; Success pairs a nullable Company with a nullable role string, so
 * either may be absent.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Company

sealed class MyCompanyState {
    object Idle : MyCompanyState()
    object Loading : MyCompanyState()
    data class Success(val company: Company?, val role: String?) : MyCompanyState()
    data class Error(val message: String) : MyCompanyState()
}
