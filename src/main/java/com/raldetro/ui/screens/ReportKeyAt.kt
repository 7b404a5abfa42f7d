/*
 * Turns a per-report key function into an index-based, non-null key function for lazy list items,
 * reading reports[index].
 */
package com.raldetro.ui.screens

import com.raldetro.api.InspectionReportItem

internal class ReportKeyAt(
    private val key: (InspectionReportItem) -> Any,
    private val reports: List<InspectionReportItem>,
) : ((Int) -> Any) {
    override operator fun invoke(index: Int): Any {
        return key(reports.get(index))
    }

}
