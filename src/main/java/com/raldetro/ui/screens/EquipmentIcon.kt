package com.raldetro.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 设备类别的图标：特种设备类别用其图标，其他类别用通用设备图标
 */
internal fun getEquipmentIcon(categoryName: String?): ImageVector =
    specialEquipmentCategories.find { it.name == categoryName }?.icon ?: Icons.Default.PrecisionManufacturing
