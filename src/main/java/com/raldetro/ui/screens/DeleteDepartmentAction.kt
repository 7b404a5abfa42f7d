/*
 * A click handler that asks SystemViewModel to delete one department.
 */
package com.raldetro.ui.screens

import com.raldetro.models.Department
import com.raldetro.viewmodel.SystemViewModel

/**
 * 动作类: 删除指定部门
 */
internal class DeleteDepartmentAction(
    private val systemViewModel: SystemViewModel,
    private val department: Department
) : () -> Unit {
    override fun invoke() {
        // Only the department's id is passed; no other field is read.
        systemViewModel.deleteDepartment(department.id)
    }
}
