/*
 * Picks a Material icon for an equipment category by substring match. The branches are checked in
 * order, so the first keyword found wins. Null or unmatched names get the generic manufacturing
 * icon.
 */
package com.raldetro.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Plumbing
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Propane
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 按设备类别名称选择图标；未知或没有类别时用通用设备图标
 */
fun getEquipmentIcon(categoryName: String?): ImageVector = when {
    // For example, a name that contains both 锅炉 and 阀门 gets the boiler icon, because that branch
    // comes first.
    categoryName == null -> Icons.Default.PrecisionManufacturing
    "锅炉" in categoryName -> Icons.Default.LocalFireDepartment
    "汽轮机" in categoryName -> Icons.Default.Settings
    "发电机" in categoryName -> Icons.Default.ElectricBolt
    "容器" in categoryName -> Icons.Default.Propane
    "管道" in categoryName -> Icons.Default.Plumbing
    "阀门" in categoryName -> Icons.Default.Tune
    else -> Icons.Default.PrecisionManufacturing
}
