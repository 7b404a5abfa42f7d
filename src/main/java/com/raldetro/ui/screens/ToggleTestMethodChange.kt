package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.TestMethodItem

/**
 * A checkbox change handler doing the same toggle as the no-argument action. It ignores checked,
 * so the result follows the isSelected captured at construction.
 */
internal class ToggleTestMethodChange(
    private val isSelected: Boolean,
    private val method: TestMethodItem,
    private val selectedTestMethods: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedTestMethods.value =
            if (isSelected) selectedTestMethods.value - method.code else selectedTestMethods.value + method.code
    }
}
