/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.raldetro.ui.screens

class WeldLocationItemKey(private val key: Function1<Any,Any>, private val items: List<Any>) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = key(items[index]) }
