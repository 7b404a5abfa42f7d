/*
 * Represents creating an inspection report as one of four states, so an exhaustive when must
 * handle each.
 */
package com.raldetro.viewmodel

import com.raldetro.api.InspectionReportItem

sealed class CreateInspectionReportState {
    object Idle : CreateInspectionReportState()
    object Loading : CreateInspectionReportState()
    data class Success(val report: InspectionReportItem) : CreateInspectionReportState()
    data class Error(val message: String) : CreateInspectionReportState()
}
