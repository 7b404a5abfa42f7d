package com.raldetro.viewmodel

import androidx.lifecycle.viewModelScope
import com.raldetro.api.UpdateCategoryOrderRequest
import kotlinx.coroutines.launch

/**
 * 更新分类排序
 * @param categoryOrders 分类ID和排序值的映射，格式：{"1": 3, "4": 2, "5": 1}
 * 
 * 功能说明：
 * - 批量更新多个分类的排序
 * - 分类ID为字符串类型，排序值为整数
 * - 成功更新后自动刷新分类列表
 */
fun EquipmentViewModel.updateCategoryOrder(categoryOrders: Map<Int, Int>) {
    // Runs in viewModelScope, so the request is cancelled with the view model and no reload
    // follows.
    viewModelScope.launch {
        try {
            // 将分类ID转换为字符串格式
            val categoryOrdersString = categoryOrders.mapKeys { it.key.toString() }
            
            val request = UpdateCategoryOrderRequest(categoryOrdersString)
            val response = apiService.updateCategoryOrder(request)
            
            // Reload only if both the HTTP status and the body flag succeed; otherwise the shown
            // order stays unchanged.
            if (response.isSuccessful && response.body()?.success == true) {
                // 更新成功后重新加载分类列表以反映新的排序
                getEquipmentCategories()
            }
            
        } catch (e: Exception) {
            // 异常被忽略
        }
    }
}
