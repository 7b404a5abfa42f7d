/*
 * Content-type function that ignores its item and returns null for every one.
 */
package com.raldetro.ui.screens

internal object ReportItemsContentType : (Any?) -> Nothing? {
                                override fun invoke(item: Any?): Nothing? = null
                            }
