/*
 * Fills a lazy column with one swipeable card per equipment in the current list, using the full
 * tree state to work out each card's child count. Card clicks store the clicked id and ask the
 * view model for that equipment's children, chevron clicks navigate to a detail route built from
 * the id and encoded name, and settings clicks place the equipment into the shared dialog state.
 * Both lists are read from State inside the item lambda, so the cards follow their latest values.
 */
package com.raldetro.ui.screens

import android.util.Log
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.raldetro.models.Equipment
import com.raldetro.viewmodel.EquipmentTreeState
import com.raldetro.viewmodel.EquipmentViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class EquipmentListBuilder(
    private val currentEquipments: MutableState<List<Equipment>>,
    private val equipmentTreeState: State<EquipmentTreeState>,
    private val unitId: Int,
    private val parentEquipmentId: Int?,
    private val equipmentViewModel: EquipmentViewModel,
    private val clickedEquipmentId: MutableState<Int?>,
    private val navController: NavController,
    private val showSettingsDialog: MutableState<Equipment?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items get no key, so Compose tracks them by their position in the list.
        lazyColumn.items(currentEquipments.value) { equipment ->
            val treeState = equipmentTreeState.value
            // Children are counted only once the tree state is Success; any other state gives
            // every card the pair (false, 0).
            val childrenCheck = if (treeState is EquipmentTreeState.Success) {
                val allEquipments = treeState.equipments
                // Each item scans the whole tree by parent id, so 20 items over 500 nodes means
                // 10,000 comparisons.
                val children = allEquipments.filter { it.parent == equipment.id }
                val hasChildren = children.isNotEmpty()
                Log.d("WeldLocation", "检查设备 ${equipment.name} (ID: ${equipment.id}, parent: ${equipment.parent}) 的子设备: 找到 ${children.size} 个子设备, 有子设备: $hasChildren")
                if (hasChildren) {
                    children.forEach { child ->
                        Log.d("WeldLocation", "  - 找到子设备: ${child.name} (ID: ${child.id}, parent: ${child.parent}, unit: ${child.unit})")
                    }
                } else {
                    Log.d("WeldLocation", "  - 未找到子设备，检查条件: parent=${equipment.id}")
                }
                Pair(hasChildren, children.size)
            } else {
                Pair(false, 0)
            }

            // The lambdas capture this item's equipment, so each card's click, chevron and
            // settings actions target its own entry.
            SwipeableEquipmentItemCard(
                equipment = equipment,
                hasChildren = childrenCheck.first,
                childrenCount = childrenCheck.second,
                onItemClick = {
                    Log.d("WeldLocation", "点击设备: ${equipment.name} (ID: ${equipment.id}), unitId: $unitId, parentEquipmentId: $parentEquipmentId")
                    clickedEquipmentId.value = equipment.id
                    equipmentViewModel.getEquipmentChildren(equipment.id)
                },
                onChevronClick = {
                    Log.d("WeldLocation", "点击箭头，导航到设备代号和焊口编号界面: ${equipment.name} (ID: ${equipment.id})")
                    try {
                        // Encoding keeps a '/' in a name from adding route segments; for example,
                        // 'Pump A/1' becomes 'Pump+A%2F1'.
                        val encodedName = URLEncoder.encode(equipment.name, StandardCharsets.UTF_8.toString())
                        navController.navigate("weld_location_detail/${equipment.id}/$encodedName")
                    } catch (e: Exception) {
                        // Fall back to the raw name if encoding fails
                        Log.e("WeldLocation", "URL编码失败", e)
                        navController.navigate("weld_location_detail/${equipment.id}/${equipment.name}")
                    }
                },
                onSettingsClick = {
                    showSettingsDialog.value = equipment
                }
            )
        }
    }
}
