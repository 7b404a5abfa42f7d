/*
 * Turns a per-component content-type lambda into an index lookup by taking the component at that
 * position in items.
 */
package com.raldetro.ui.screens

import com.raldetro.api.ComponentItem

/**
 * Тип содержимого для элементов списка компонентов
 */
class EquipmentComponentSettingsItemContentType(
    private val contentType: (ComponentItem) -> Any?,
    private val items: List<ComponentItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
