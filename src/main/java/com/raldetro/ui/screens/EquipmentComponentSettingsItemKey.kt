/*
 * Turns a per-component key lambda into an index-to-key function; an index outside items throws
 * from the list lookup.
 */
package com.raldetro.ui.screens

import com.raldetro.api.ComponentItem

/**
 * Ключ для элементов списка компонентов
 */
class EquipmentComponentSettingsItemKey(
    private val key: (ComponentItem) -> Any,
    private val items: List<ComponentItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
