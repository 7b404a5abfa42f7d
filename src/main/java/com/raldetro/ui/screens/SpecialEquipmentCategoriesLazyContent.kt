/*
 * Supplies a lazy list's content as a function object: an instance holds the category list and
 * NavController, and invoking it on a LazyListScope adds one card per category, whose click
 * handler and body are built from that category.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Lists the special equipment categories as full-width clickable cards.
 */
internal class SpecialEquipmentCategoriesLazyContent(
    private val categories: List<SpecialEquipmentCategory>,
    private val navController: NavController
) : (LazyListScope) -> Unit {
    /**
     * Implementing (LazyListScope) -> Unit lets an instance stand wherever a lazy list content
     * lambda is expected; an empty category list adds no items.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // Cards follow list order, and each gets its own click handler built from its category and
        // the shared navController.
        lazyListScope.items(
            items = categories,
            itemContent = { category ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = SpecialEquipmentCategoryClick(
                                category = category,
                                navController = navController
                            )
                        ),
                    elevation = CardDefaults.cardElevation(
                        defaultElevation = 2.dp
                    ),
                    content = { SpecialEquipmentCategoryContent(category = category) }
                )
            }
        )
    }
}
