/*
 * Builds a lazy-list key for an index from the item at that position.
 */
package com.raldetro.ui.screens

internal class DepartmentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
