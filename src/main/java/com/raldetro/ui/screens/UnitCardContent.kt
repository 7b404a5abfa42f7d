package com.raldetro.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.raldetro.models.Unit

/**
 * 机组选择列表的卡片内容（按选中的机组匹配勾选标记），内容与 [UnitSelectorRowContent] 相同。
 */
internal fun UnitCardContent(unit: Unit, selectedUnitState: MutableState<Unit?>): @Composable ColumnScope.() -> kotlin.Unit =
    { UnitSelectorRowContent(unit, selectedUnitState.value?.id ?: -1)(this) }

/**
 * 机组选择列表的卡片内容（按选中的机组 id 匹配勾选标记）。
 */
@Composable
internal fun ColumnScope.UnitCardContent(unit: Unit, selectedUnitId: MutableState<Int?>) =
    UnitSelectorRowContent(unit, selectedUnitId.value ?: -1)(this)
