/*
 * Fills a lazy column with one DepartmentItem per department from a Success state and gives each
 * row its edit, delete and permissions callbacks. The permissions callback writes the row's
 * department into the shared selectedDepartment state and then raises showPermissionsDialog. The
 * edit action receives the same selectedDepartment state together with the edit-dialog flag.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.raldetro.models.Department
import com.raldetro.viewmodel.DepartmentsState
import com.raldetro.viewmodel.SystemViewModel

internal class DepartmentsLazyColumnContent(
    private val state: DepartmentsState,
    private val selectedDepartment: MutableState<Department?>,
    private val showEditDialog: MutableState<Boolean>,
    private val systemViewModel: SystemViewModel,
    private val showPermissionsDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Call this only while the state is Success, because any other state makes the cast fail.
        val state = state as DepartmentsState.Success
        val departments = state.departments
        lazyColumn.items(
            count = departments.size,
            key = null,
            contentType = { null }
        ) { index ->
            val department = departments.get(index)
            val onEdit = remember(department) {
                EditDepartmentAction(department, selectedDepartment, showEditDialog)
            }
            DepartmentItem(
                department = department,
                onEdit = onEdit,
                onDelete = DeleteDepartmentAction(systemViewModel, department),
                onEditPermissions = remember(department) {
                    {
                        // The selection is set before the flag, so the dialog opens with this
                        // department already chosen.
                        selectedDepartment.value = department
                        showPermissionsDialog.value = true
                    }
                }
            )
        }
    }
}
