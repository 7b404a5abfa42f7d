package com.raldetro.ui.screens

/**
 * Turns an index into the content type of the item at that position.
 */
class WeldLocationItemContentType(private val contentType: Function1<Any,Any>, private val items: List<Any>) : Function1<Int, Any?> { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
