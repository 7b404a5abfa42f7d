/*
 * Draws the body of a report card: the report title, then an optional report-number line and an
 * optional inspection-date line, each under a small spacer. The title's weight follows the shared
 * selected-report id, so the card reflects whichever report is currently selected.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.raldetro.api.InspectionReportItem

internal class ReportItemCardContent(
                                    private val report: InspectionReportItem,
                                    private val selectedReportId: MutableState<Int?>
                                ) {
                                    /**
                                     * Declared as an operator taking a ColumnScope, so an instance
                                     * can be called like a column content lambda, as in
                                     * content(this) from inside a Card.
                                     */
                                    @Composable
                                    operator fun invoke(scope: ColumnScope) {
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(12.dp)
                                        ) {
                                            // Reading selectedReportId.value during composition
                                            // subscribes to it, so when another report is selected
                                            // this title recomposes from bold back to normal
                                            // weight.
                                            Text(
                                                text = report.title,
                                                style = MaterialTheme.typography.bodyLarge,
                                                fontWeight = if (selectedReportId.value == report.id) FontWeight.Bold else FontWeight.Normal
                                            )
                                            // The 4dp spacer sits inside the condition, so a
                                            // missing field leaves no gap; a report with neither
                                            // field shows only the title.
                                            if (report.reportNumber != null) {
                                                Spacer(modifier = Modifier.height(4.dp))
                                                Text(
                                                    text = "报告编号: ${report.reportNumber}",
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                            }
                                            // Only null is checked here, so a blank date still
                                            // shows its label with nothing after it, whereas
                                            // activation skips blank dates.
                                            if (report.inspectionDate != null) {
                                                Spacer(modifier = Modifier.height(4.dp))
                                                Text(
                                                    text = "检验日期: ${report.inspectionDate}",
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                            }
                                        }
                                    }
                                }
