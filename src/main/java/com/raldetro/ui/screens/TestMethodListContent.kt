/*
 * Fills a lazy list with one clickable card per test method, coloured by whether the method's code
 * is in the shared selected set; the click handler and row body come from ToggleTestMethodAction
 * and TestMethodRowContent.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.raldetro.api.TestMethodItem

internal class TestMethodListContent(
    private val testMethods: List<TestMethodItem>,
    private val selectedTestMethods: MutableState<Set<String>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val methods = testMethods
        val state = selectedTestMethods
        lazyColumn.items(
            count = methods.size,
            contentType = { index -> DefaultContentType(methods[index]) }
        ) { index ->
            val method = methods[index]
            // Selection matches on code, so with a selected set of {"A"} every method whose code
            // is "A" shows as selected.
            val isSelected = state.value.contains(method.code)
            // The click handler is remembered keyed on isSelected and method, so it is rebuilt
            // whenever the selection flips instead of keeping the value captured earlier.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(isSelected, method) { ToggleTestMethodAction(isSelected, method, state) }),
                colors = CardDefaults.cardColors(
                    containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                )
            ) {
                TestMethodRowContent(method = method, isSelected = isSelected, selectedTestMethods = state)(this)
            }
        }
    }
}
