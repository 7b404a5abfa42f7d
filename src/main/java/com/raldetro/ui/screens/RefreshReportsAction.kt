/*
 * Click handler that asks the report view model to reload the list of inspection reports.
 */
package com.raldetro.ui.screens

@JvmInline
internal value class RefreshReportsAction(private val reportViewModel: com.raldetro.viewmodel.InspectionReportViewModel) : (() -> Unit) {
    override operator fun invoke() {
        reportViewModel.getInspectionReports()
    }

}
