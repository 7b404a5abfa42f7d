/*
 * Builds a no-argument click handler that activates one report: it tells the view model to make
 * the report active, records its id as the selected report, fills the test date from the report's
 * inspection date when one is present, and finally closes the activation dialog.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.InspectionReportItem
import com.raldetro.viewmodel.InspectionReportViewModel

internal class ActivateReportAction(
                                private val reportViewModel: InspectionReportViewModel,
                                private val report: InspectionReportItem,
                                private val selectedReportId: MutableState<Int?>,
                                private val testDate: MutableState<String>,
                                private val showActivateReportDialog: MutableState<Boolean>
                            ) : () -> Unit {
                                override fun invoke() {
                                    reportViewModel.setActiveReport(report.id)
                                    selectedReportId.value = report.id
                                    // 从激活报告中自动填充检验日期
                                    if (report.inspectionDate != null && report.inspectionDate.isNotBlank()) {
                                        testDate.value = report.inspectionDate
                                    }
                                    showActivateReportDialog.value = false
                                }
                            }
