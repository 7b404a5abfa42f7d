/*
 * Shows a table of spec values for the equipment in a category, loaded through EquipmentViewModel
 * and drawn from whichever state its flow holds. The load starts when the screen is composed with
 * a categoryId or when that id changes, and the Error state offers a retry that repeats the same
 * call. Columns are the union of specs found across all rows, so equipment lacking a spec shows
 * "-" in that cell. Tapping a row navigates to the edit route for that equipment, carrying its id,
 * encoded name and the category id.
 */
package com.raldetro.ui.screens

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.raldetro.viewmodel.CategoryEquipmentSpecValuesState
import com.raldetro.viewmodel.EquipmentViewModel

/**
 * 类别下各设备的参数值表：每行一台设备，每列一个规格参数；点击一行编辑该设备的参数值。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryEquipmentSpecValuesScreen(
    categoryId: Int,
    categoryName: String,
    navController: NavController,
    equipmentViewModel: EquipmentViewModel
) {
    val state by equipmentViewModel.categoryEquipmentSpecValuesState.collectAsState()

    // Keyed on categoryId, so the request runs again only when the category changes, not on every
    // recomposition.
    LaunchedEffect(categoryId) {
        equipmentViewModel.getCategoryEquipmentSpecValues(categoryId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$categoryName - 设备参数") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // Copying state into current lets smart casts reach each subtype's fields; any state
            // other than these three renders nothing.
            when (val current = state) {
                is CategoryEquipmentSpecValuesState.Loading -> CircularProgressIndicator()
                is CategoryEquipmentSpecValuesState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(current.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { equipmentViewModel.getCategoryEquipmentSpecValues(categoryId) }) { Text("重试") }
                }
                is CategoryEquipmentSpecValuesState.Success -> if (current.equipmentSpecValues.isEmpty()) {
                    Text("该类别下暂无设备")
                } else {
                    val rows = current.equipmentSpecValues
                    // Example: rows with specs 1,2 and 2,3 give columns 1,2,3; the first
                    // occurrence of each specId supplies that column's name and unit.
                    val columns = rows.flatMap { it.specValues.orEmpty() }.distinctBy { it.specId }
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .horizontalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        // A header reads the name plus the unit in parentheses, such as "Pressure
                        // (MPa)", or just the name when specUnit is null.
                        SpecValuesTableRow(
                            cells = listOf("设备") + columns.map { c -> c.specName + (c.specUnit?.let { " ($it)" } ?: "") },
                            fontWeight = FontWeight.Bold
                        )
                        rows.forEach { row ->
                            SpecValuesTableRow(
                                cells = listOf(row.equipmentName) + columns.map { c ->
                                    row.specValues?.firstOrNull { it.specId == c.specId }?.value ?: "-"
                                },
                                modifier = Modifier.clickable {
                                    // Uri.encode keeps slashes or spaces in the equipment name
                                    // from splitting the route into extra segments.
                                    navController.navigate("equipment_spec_values/${row.equipmentId}/${Uri.encode(row.equipmentName)}/$categoryId")
                                }
                            )
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

@Composable
private fun SpecValuesTableRow(cells: List<String>, modifier: Modifier = Modifier, fontWeight: FontWeight? = null) {
    Row(modifier = modifier.padding(vertical = 8.dp)) {
        // Every cell is 120 dp wide so columns line up across rows; the surrounding horizontal
        // scroll handles tables wider than the screen.
        cells.forEach { Text(it, modifier = Modifier.width(120.dp), fontWeight = fontWeight) }
    }
}
