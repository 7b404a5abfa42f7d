/*
 * Four loading states for weld location history; Success bundles one location item with a test
 * record list.
 */
package com.raldetro.viewmodel

import com.raldetro.api.NDTWeldLocationItem
import com.raldetro.api.NondestructiveTestRecordItem

/**
 * 焊口历史记录状态
 */
sealed class WeldLocationHistoryState {
    object Idle : WeldLocationHistoryState()
    object Loading : WeldLocationHistoryState()
    /**
     * Both fields are non-null and required to build a Success.
     */
    data class Success(
        val weldLocation: NDTWeldLocationItem,
        val testRecords: List<NondestructiveTestRecordItem>
    ) : WeldLocationHistoryState()
    data class Error(val message: String) : WeldLocationHistoryState()
}
