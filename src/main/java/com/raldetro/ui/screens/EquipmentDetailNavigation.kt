/*
 * Chooses where tapping an equipment item leads: items with children open a child list keyed by
 * unit and equipment, and others open the detail screen.
 */
package com.raldetro.ui.screens

import android.net.Uri
import androidx.navigation.NavController
import com.raldetro.models.Equipment
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class EquipmentDetailNavigation(
    private val hasChildren: Boolean,
    private val unitName: String,
    private val equipment: Equipment,
    private val navController: NavController,
    private val unitId: Int,
) : () -> Unit {
    override fun invoke() {
        if (hasChildren) {
            // Names here go through URLEncoder in UTF-8, which turns spaces into plus signs,
            // unlike the Uri.encode used below.
            val encodedUnitName = URLEncoder.encode(unitName, StandardCharsets.UTF_8.toString())
            val encodedEquipmentName = URLEncoder.encode(equipment.name, StandardCharsets.UTF_8.toString())
            navController.navigate("equipment_children/${unitId}/${encodedUnitName}/${equipment.id}/${encodedEquipmentName}")
        } else {
            navController.navigate("equipment_detail/${equipment.id}/${Uri.encode(equipment.name)}")
        }
    }
}
