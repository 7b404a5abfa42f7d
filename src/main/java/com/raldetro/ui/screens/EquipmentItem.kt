/*
 * Draws one entry of a lazy list of equipment as a tappable card. The item is looked up by index
 * in an untyped shared list and cast to Equipment. Tapping the card runs an EquipmentClickAction
 * built from that item and the NavController. Inside the card, a row holds a category icon from
 * getEquipmentIcon, a column with the name and the optional code and unit lines, and a trailing
 * chevron.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.raldetro.models.Equipment

/**
 * Holds the whole item list and the NavController, so each call only needs a position in the list
 * to draw its entry.
 */
class EquipmentItem(
    private val items: List<Any?>,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Every element at a drawn index must be an Equipment. Any other type throws
        // ClassCastException, and an index outside the list throws IndexOutOfBoundsException.
        val equipment = (items.get(index = index) as Equipment)
        // The onClick argument is an EquipmentClickAction instance, so that type must be callable
        // with no arguments. The card uses a fixed elevation of 2dp.
        Card(modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = EquipmentClickAction(item = equipment, navController = navController)), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp), content = {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(all = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(space = 16.dp), content = {
                Icon(imageVector = getEquipmentIcon(equipment.categoryName), contentDescription = null, modifier = Modifier.size(size = 40.dp), tint = MaterialTheme.colorScheme.primary)
                Column(modifier = Modifier.weight(weight = 1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
                    Text(text = (equipment.name), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                    if (!equipment.code.isNullOrBlank()) {
                        // The spacer is drawn only together with the code line, so an item with no
                        // code leaves no extra 4dp gap under the name.
                        Spacer(modifier = Modifier.height(height = 4.dp))
                        // The code is appended to a fixed label. For example, code "A12" shows as
                        // "编号: A12".
                        Text(text = ("编号: " + equipment.code), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    if (!equipment.unitName.isNullOrBlank()) {
                        // isNullOrBlank skips the line for a null, empty or whitespace-only unit
                        // name, in the same way as the code line above.
                        Spacer(modifier = Modifier.height(height = 4.dp))
                        Text(text = ("机组: " + equipment.unitName), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                })
                Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            })
        })
    }
}
