package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 动作类: 点击时将 showAddDialog 状态设为 true, 以显示添加对话框
 */
internal class ShowAddDialogAction(private val showAddDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * This only opens the dialog. Whoever else holds this state must reset it.
     */
    override fun invoke() {
        showAddDialog.value = true
    }
}
