/*
 * Reloads the department list by asking the view model to fetch the departments again.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.SystemViewModel

internal class RefreshDepartmentsAction(
    private val systemViewModel: SystemViewModel,
) : () -> Unit {
    override fun invoke() {
        systemViewModel.getDepartments()
    }
}
