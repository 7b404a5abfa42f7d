/*
 * Four exclusive load states for inspection reports; because the class is sealed, a when over them
 * can be exhaustive without else.
 */
package com.raldetro.viewmodel

import com.raldetro.api.InspectionReportItem

sealed class InspectionReportsState {
    object Idle : InspectionReportsState()
    object Loading : InspectionReportsState()
    data class Success(val reports: List<InspectionReportItem>) : InspectionReportsState()
    data class Error(val message: String) : InspectionReportsState()
}
