package com.raldetro.ui.screens

/**
 * Adapts a per-item key function to an index-based lookup over items.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before key is called.
        return key.invoke(items[index])
    }
}
