/*
 * Closes the delete dialog by setting the shared pending-report state back to null, the value that
 * ShowDeleteDialogAction replaces to open it.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.InspectionReportItem

@JvmInline
internal value class HideDeleteDialogAction(private val showDeleteDialog: MutableState<InspectionReportItem?>) : (() -> Unit) {
    override operator fun invoke() {
        showDeleteDialog.value = null
    }

}
