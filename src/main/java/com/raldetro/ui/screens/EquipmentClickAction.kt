/*
 * A no-argument click callback that opens one equipment's detail route, URI-encoding the name so
 * characters such as slashes cannot split the path.
 */
package com.raldetro.ui.screens

import android.net.Uri
import androidx.navigation.NavController
import com.raldetro.models.Equipment

/**
 * 点击设备卡片：打开该设备的详情
 */
internal class EquipmentClickAction(
    private val item: Equipment,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("equipment_detail/${item.id}/${Uri.encode(item.name)}")
    }
}
