/*
 * Draws one feature's permission block inside a dialog: the feature name in bold, then checkboxes
 * for view, add, edit and delete. Each checkbox reads its checked state from the shared
 * featurePermissions map by action key. Each also gets a change handler built over that same map.
 * Add and delete are left out when the feature code is company_info or permission.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.raldetro.models.FeaturePermission

/**
 * The caller owns featurePermissions. The keys read here are view, add, edit and delete, and a
 * missing key shows as unchecked.
 */
@Composable
internal fun ColumnScope.PermissionDialogContent(
    feature: FeaturePermission,
    featurePermissions: MutableMap<String, Boolean>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = feature.name,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // The controls sit in one row in a fixed order. Most features get four checkbox-and-label
        // pairs; company_info or permission gets two, view and edit.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 查看权限
            Checkbox(
                checked = featurePermissions["view"] ?: false,
                onCheckedChange = DepartmentPermissionViewChange(featurePermissions)
            )
            Text(
                text = "查看",
                modifier = Modifier.padding(start = 8.dp)
            )
            
            // 添加权限（company_info 和 permission 中不显示）
            if (feature.code != "company_info" && feature.code != "permission") {
                Spacer(modifier = Modifier.width(16.dp))
                // The 16 dp spacer sits inside the condition, so no gap is left when add is
                // hidden.
                Checkbox(
                    checked = featurePermissions["add"] ?: false,
                    onCheckedChange = DepartmentPermissionAddChange(featurePermissions)
                )
                Text(
                    text = "添加",
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
            
            // 编辑权限
            Spacer(modifier = Modifier.width(16.dp))
            // Edit is always shown, so its spacer is unconditional and separates it from view or
            // add.
            Checkbox(
                checked = featurePermissions["edit"] ?: false,
                onCheckedChange = DepartmentPermissionEditChange(featurePermissions)
            )
            Text(
                text = "编辑",
                modifier = Modifier.padding(start = 8.dp)
            )
            
            // 删除权限（company_info 和 permission 中不显示）
            if (feature.code != "company_info" && feature.code != "permission") {
                Spacer(modifier = Modifier.width(16.dp))
                // This uses the same key-and-handler pattern as add. For company_info or
                // permission, any stored delete value stays in the map but has no control here.
                Checkbox(
                    checked = featurePermissions["delete"] ?: false,
                    onCheckedChange = DepartmentPermissionDeleteChange(featurePermissions)
                )
                Text(
                    text = "删除",
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
    }
}
