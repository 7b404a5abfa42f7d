/*
 * Renders one category row, built from items, as a SwipeableCategoryItem. Its drag state and move
 * callbacks use the row's index in the full categories list, not its index in items.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.raldetro.api.EquipmentCategory

/**
 * Содержимое элемента списка с поддержкой drag-and-drop.
 */
@Composable
internal fun LazyItemScope.ReorderableCategoryItemContent(
    items: List<EquipmentCategory>,
    itemIndex: Int,
    categories: List<EquipmentCategory>,
    draggedIndex: Int?,
    onDraggedIndexChange: (Int?) -> Unit,
    onReorder: (Int, Int) -> Unit,
    onCategoryClick: (EquipmentCategory) -> Unit,
    onEditClick: (EquipmentCategory) -> Unit,
    onDeleteClick: (EquipmentCategory) -> Unit,
    onSpecsClick: (EquipmentCategory) -> Unit
) {
    val category = items[itemIndex]
    // indexOf compares by equality and returns the first match, or -1 when the category is absent.
    val originalIndex = categories.indexOf(category)
    // A null draggedIndex matches no row.
    val isDragging = draggedIndex == originalIndex

    SwipeableCategoryItem(
        category = category,
        isDragging = isDragging,
        onDragStart = { onDraggedIndexChange(originalIndex) },
        onDragEnd = { onDraggedIndexChange(null) },
        onMoveUp = {
            if (originalIndex > 0) {
                // The guard stops the first row from moving up, so index 0 never calls
                // onReorder(0, -1).
                onReorder(originalIndex, originalIndex - 1)
            }
        },
        onMoveDown = {
            if (originalIndex < categories.size - 1) {
                // The guard stops the last row from moving down. With 5 categories, index 3 calls
                // onReorder(3, 4), but index 4 does nothing.
                onReorder(originalIndex, originalIndex + 1)
            }
        },
        onClick = { onCategoryClick(category) },
        onEditClick = { onEditClick(category) },
        onDeleteClick = { onDeleteClick(category) },
        onSpecsClick = { onSpecsClick(category) }
    )
}
