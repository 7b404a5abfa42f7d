/*
 * A click handler that opens the edit dialog for one department by writing two shared Compose
 * states.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

import com.raldetro.models.Department

/**
 * 动作类: 设置选中的部门并显示编辑对话框
 */
internal class EditDepartmentAction(
    private val department: Department,
    private val selectedDepartment: MutableState<Department?>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The caller owns both states; this class only sets them and never resets either one.
        selectedDepartment.value = department
        showEditDialog.value = true
    }
}
