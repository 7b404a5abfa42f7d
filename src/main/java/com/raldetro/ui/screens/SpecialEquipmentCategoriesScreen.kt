/*
 * Defines the eight special-equipment categories as name and icon pairs and shows them as a list
 * of tappable rows under a top app bar. SpecialEquipmentCategoriesScreen hands the fixed list and
 * the NavController to SpecialEquipmentCategoriesLazyContent to build the LazyColumn items.
 * SpecialEquipmentCategoryContent draws one row's icon, name and chevron.
 * SpecialEquipmentCategoryClick is a click action object that holds one category and the
 * controller, and navigates to that category's equipment list with the name carried in the route.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Attractions
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Elevator
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Plumbing
import androidx.compose.material.icons.filled.PropaneTank
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.net.URLEncoder

/**
 * 特种设备类别：名称与图标；设备按 categoryName 与名称相同归入该类别
 */
internal data class SpecialEquipmentCategory(val name: String, val icon: ImageVector)

/**
 * 特种设备目录中的八类特种设备
 */
internal val specialEquipmentCategories = listOf(
    SpecialEquipmentCategory("锅炉", Icons.Default.LocalFireDepartment),
    SpecialEquipmentCategory("压力容器", Icons.Default.PropaneTank),
    SpecialEquipmentCategory("压力管道", Icons.Default.Plumbing),
    SpecialEquipmentCategory("电梯", Icons.Default.Elevator),
    SpecialEquipmentCategory("起重机械", Icons.Default.Construction),
    SpecialEquipmentCategory("客运索道", Icons.Default.Cable),
    SpecialEquipmentCategory("大型游乐设施", Icons.Default.Attractions),
    SpecialEquipmentCategory("场（厂）内专用机动车辆", Icons.Default.LocalShipping)
)

/**
 * 打开该类别的设备列表；类别名按 URL 编码放入路由，列表路由再解码
 */
internal class SpecialEquipmentCategoryClick(
    private val category: SpecialEquipmentCategory,
    private val navController: NavController
) : () -> Unit {
    /**
     * Invoking the object performs the navigation, so an instance fits anywhere a () -> Unit click
     * handler is expected.
     */
    override fun invoke() {
        // URLEncoder.encode applies form encoding with UTF-8: the Chinese characters, the
        // full-width brackets and any slash become %XX sequences, and a space would become '+'.
        // This keeps the whole name inside one path segment of the route.
        navController.navigate("special_equipment_list/${URLEncoder.encode(category.name, "UTF-8")}")
    }
}

/**
 * 类别卡片内容：图标、名称、右箭头
 */
@Composable
internal fun SpecialEquipmentCategoryContent(category: SpecialEquipmentCategory) {
    // The row fills the card width, and the 16dp spacing separates icon, name and chevron.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // contentDescription is null because the name text beside the icon already says what the
        // row is.
        Icon(category.icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the name all the width left over after the two icons, which pushes the
        // chevron to the right edge.
        Text(category.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        // The chevron is tinted with onSurfaceVariant, so it stays muted next to the
        // primary-coloured category icon.
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpecialEquipmentCategoriesScreen(navController: NavController) {
    // The Scaffold's inner padding is applied to the list so the first row starts below the top
    // app bar. The list content comes from the fixed specialEquipmentCategories list, so this
    // screen makes no request.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("特种设备") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = SpecialEquipmentCategoriesLazyContent(specialEquipmentCategories, navController)
        )
    }
}
