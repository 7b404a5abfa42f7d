/*
 * Provides the add, edit and delete dialogs for equipment. Add and edit both call the private
 * EquipmentFormDialog. They differ only in the title and in whether an existing Equipment fills
 * the fields; parentId only chooses between the two add titles. The form returns the trimmed name,
 * code and remark, plus the chosen category id, through onConfirm. The delete dialog only confirms
 * or dismisses and leaves the request to its caller.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.raldetro.api.EquipmentCategory
import com.raldetro.models.Equipment

/**
 * 新增设备对话框；onConfirm 参数依次为名称、编号、备注、类别 id
 */
@Composable
internal fun AddEquipmentDialog(
    unit: Int?,
    parentId: Int?,
    categories: List<EquipmentCategory>,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, Int?) -> Unit
) = EquipmentFormDialog(if (parentId == null) "新增设备" else "新增子设备", null, categories, isLoading, errorMessage, onDismiss, onConfirm)

/**
 * 编辑设备对话框，字段与 [AddEquipmentDialog] 相同，初始值取自 equipment
 */
@Composable
internal fun EditEquipmentDialog(
    equipment: Equipment,
    unit: Int?,
    categories: List<EquipmentCategory>,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, Int?) -> Unit
) = EquipmentFormDialog("编辑设备", equipment, categories, isLoading, errorMessage, onDismiss, onConfirm)

/**
 * Holds the choice of category as a local id. The button label looks that id up in categories, so
 * an id missing from the list shows the placeholder text.
 */
@Composable
private fun EquipmentFormDialog(
    title: String,
    equipment: Equipment?,
    categories: List<EquipmentCategory>,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, Int?) -> Unit
) {
    var name by remember { mutableStateOf(equipment?.name ?: "") }
    var code by remember { mutableStateOf(equipment?.code ?: "") }
    var remark by remember { mutableStateOf(equipment?.description ?: "") }
    // Equipment stores its category as a string; toIntOrNull turns a null or non-numeric value
    // into no selection.
    var categoryId by remember { mutableStateOf(equipment?.category?.toIntOrNull()) }
    var showCategories by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("设备名称") }, singleLine = true)
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("设备编号") }, singleLine = true)
                // The Box anchors the DropdownMenu under this button.
                Box {
                    OutlinedButton(onClick = { showCategories = true }) {
                        Text(categories.find { it.id == categoryId }?.name ?: "选择设备类别")
                    }
                    DropdownMenu(expanded = showCategories, onDismissRequest = { showCategories = false }) {
                        // Choosing an item sets the id and closes the menu in one step.
                        categories.forEach { category ->
                            DropdownMenuItem(
                                text = { Text(category.name) },
                                onClick = { categoryId = category.id; showCategories = false }
                            )
                        }
                    }
                }
                OutlinedTextField(value = remark, onValueChange = { remark = it }, label = { Text("备注") })
                // The Save button below is disabled while isLoading, so a second submit cannot
                // start while one is pending. Fields are not checked here, so an empty name or
                // code is passed on as an empty string.
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim(), code.trim(), remark.trim(), categoryId) }, enabled = !isLoading) {
                Text("保存")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * 删除设备确认对话框，子设备随之删除
 */
@Composable
internal fun DeleteEquipmentDialog(
    equipment: Equipment,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Confirm is disabled while isLoading. The dialog sends no request itself; the caller's
    // onConfirm does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除设备") },
        text = {
            Column {
                Text("确定要删除设备「${equipment.name}」及其子设备吗？")
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = !isLoading) { Text("删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
