/*
 * Per-item function that ignores its argument and always returns null.
 */
package com.raldetro.ui.screens

public data object BindWeldLocationsItemsNullDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
