/*
 * Adapts a per-unit key lambda into a lookup by position, resolving each index through items
 * first.
 */
package com.raldetro.ui.screens

import com.raldetro.models.Unit

    class UnitSelectorItemKey(
        private val key: (Unit) -> Any,
        private val items: List<Unit>
    ) : Function1<Int, Any> {
        override fun invoke(index: Int): Any {
            return key(items[index])
        }
    }
