package com.raldetro.ui.screens

// Maps an item index to the content type computed for the item at that index
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; null items still reach contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
