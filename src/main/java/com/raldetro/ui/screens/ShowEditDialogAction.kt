/*
 * Click handler that opens the edit dialog by storing its captured report in the shared
 * edit-dialog state, where a non-null value means open.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.InspectionReportItem

internal class ShowEditDialogAction(
    private val report: InspectionReportItem,
    private val showEditDialog: MutableState<InspectionReportItem?>,
) : (() -> Unit) {
    override operator fun invoke() {
        showEditDialog.value = report
    }

}
