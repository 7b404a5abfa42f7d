/*
 * Builds the lazy list's rows from the filtered equipment list, one row per entry, each drawn by
 * EquipmentItem. The state value is read once per invocation, so the row count and every per-index
 * lookup use the same list.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.raldetro.models.Equipment

internal class SpecialEquipmentListColumnContent(
    private val filteredEquipments: MutableState<List<Equipment>>,
    private val navController: NavController
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val equipments = filteredEquipments.value
        // Always null, so no keys are passed and the lazy list identifies rows by position.
        val keySelector: ((Equipment) -> Any)? = null
        val contentTypeSelector: (Any?) -> Any? = DefaultContentType
        // Keys and content types are looked up per index in the current list
        scope.items(
            equipments.size,
            if (keySelector != null) { { index: Int -> keySelector(equipments[index]) } }
            else null,
            ItemContentTypeAt(contentTypeSelector, equipments),
            { index -> EquipmentItem(equipments, navController)(this, index) }
        )
    }
}
