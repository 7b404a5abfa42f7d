/*
 * Builds a lazy column's rows from the shared default-value list, handing each row the edit and
 * delete dialog states it may set.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class DefaultValuesListBuilder(
    private val defaultValues: MutableState<List<DefaultValue>>,
    private val showEditDialog: MutableState<DefaultValue?>,
    private val showDeleteDialog: MutableState<DefaultValue?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reads the list once, so count, keys and rows all agree.
        val items = defaultValues.value
        lazyColumn.items(
            count = items.size,
            key = { index -> items[index].id },
            contentType = { null }
        ) { index ->
            DefaultValueItemContent(
                items = items,
                index = index,
                showEditDialog = showEditDialog,
                showDeleteDialog = showDeleteDialog
            )
        }
    }
}
