package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.TestMethodItem

/**
 * A no-argument toggle for one method: it removes the method's code from the shared selection set
 * when isSelected is true and adds it otherwise, assigning a new set each time.
 */
internal class ToggleTestMethodAction(
    private val isSelected: Boolean,
    private val method: TestMethodItem,
    private val selectedTestMethods: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedTestMethods.value =
            if (isSelected) selectedTestMethods.value - method.code else selectedTestMethods.value + method.code
    }
}
