/*
 * A no-argument callback that hides the report activation dialog by clearing its shared visibility
 * flag, leaving the selection and test date unchanged.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissActivateDialogAction(
                            private val showActivateReportDialog: MutableState<Boolean>
                        ) : () -> Unit {
                            override fun invoke() {
                                showActivateReportDialog.value = false
                            }
                        }
