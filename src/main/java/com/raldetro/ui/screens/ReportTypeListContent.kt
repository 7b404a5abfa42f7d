/*
 * Renders the report-type picker body: placeholder text for an empty list, otherwise a scrolling
 * column built by ReportTypeListItems with the selection and visibility states.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.raldetro.api.ReportTypeItem

internal class ReportTypeListContent(
    private val reportTypes: List<ReportTypeItem>,
    private val selectedReportTypeId: MutableState<Int>,
    private val showReportTypePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (reportTypes.isEmpty()) {
            androidx.compose.material3.Text(text = "暂无报告类型")
        } else {
            // The 400 dp height cap makes long lists scroll inside the picker rather than grow it.
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().heightIn(max = 400.dp),
                content = run {
                    // run only returns this object, which serves as the column's LazyListScope
                    // content.
                    ReportTypeListItems(reportTypes, selectedReportTypeId, showReportTypePicker)
                },
            )
        }
    }

}
