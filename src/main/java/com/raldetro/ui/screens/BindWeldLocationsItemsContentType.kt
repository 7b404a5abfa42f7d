/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.raldetro.ui.screens

public class BindWeldLocationsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
