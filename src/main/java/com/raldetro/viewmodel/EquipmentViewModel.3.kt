package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.CreateCategoryRequest
import com.raldetro.api.UpdateEquipmentRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Each operation reports through its own StateFlow, which starts at Idle, moves to Loading, and
 * then settles on Success or Error until it is reset.
 */
class EquipmentViewModel : ViewModel() {
    
    /**
     * Must be assigned before any request method runs. Otherwise the access throws inside the
     * coroutine, and the catch turns that into an Error state.
     */
    private lateinit var apiService: ApiService
    
    private val _equipmentCategoriesState = MutableStateFlow<EquipmentCategoriesState>(EquipmentCategoriesState.Idle)
    private val _updateEquipmentState = MutableStateFlow<UpdateEquipmentState>(UpdateEquipmentState.Idle)
    private val _deleteEquipmentState = MutableStateFlow<DeleteEquipmentState>(DeleteEquipmentState.Idle)
    private val _createCategoryState = MutableStateFlow<CreateCategoryState>(CreateCategoryState.Idle)
    
    /**
     * Read-only views, so only this class can change the states.
     */
    val createCategoryState: StateFlow<CreateCategoryState> = _createCategoryState
    val updateCategoryState: StateFlow<UpdateCategoryState> = _updateCategoryState
    val deleteCategoryState: StateFlow<DeleteCategoryState> = _deleteCategoryState
    
    /**
     * 更新设备信息
     */
    fun updateEquipment(
        equipmentId: Int,
        name: String? = null,
        code: String? = null,
        category: String? = null,
        description: String? = null,
        location: String? = null,
        status: String? = null,
        unitId: Int? = null
    ) {
        viewModelScope.launch {
            // Loading is published before the request starts, so observers can show progress while
            // the call is suspended.
            _updateEquipmentState.value = UpdateEquipmentState.Loading
            
            try {
                val request = UpdateEquipmentRequest(
                    name = name,
                    code = code,
                    category = category,
                    description = description,
                    location = location,
                    status = status,
                    unitId = unitId
                )
                
                val response = apiService.updateEquipment(equipmentId, request)
                
                // An HTTP failure or an empty body gives a generic network message. A body with
                // success = false gives the server's message, or fixed text when that message is
                // null.
                if (response.isSuccessful && response.body() != null) {
                    // body() was checked for null in the condition above.
                    val equipmentResponse = response.body()!!
                    if (equipmentResponse.success) {
                        _updateEquipmentState.value = UpdateEquipmentState.Success(equipmentResponse.equipment)
                    } else {
                        _updateEquipmentState.value = UpdateEquipmentState.Error(
                            equipmentResponse.message ?: "更新设备失败"
                        )
                    }
                } else {
                    _updateEquipmentState.value = UpdateEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // An exception with no message falls back to the same fixed text as a server-side
                // failure.
                _updateEquipmentState.value = UpdateEquipmentState.Error(e.message ?: "更新设备失败")
            }
        }
    }
    
    /**
     * 删除设备
     */
    fun deleteEquipment(equipmentId: Int) {
        viewModelScope.launch {
            _deleteEquipmentState.value = DeleteEquipmentState.Loading
            
            try {
                val response = apiService.deleteEquipment(equipmentId)
                
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _deleteEquipmentState.value = DeleteEquipmentState.Success
                    } else {
                        _deleteEquipmentState.value = DeleteEquipmentState.Error(
                            apiResponse.message ?: "删除设备失败"
                        )
                    }
                } else {
                    _deleteEquipmentState.value = DeleteEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteEquipmentState.value = DeleteEquipmentState.Error(e.message ?: "删除设备失败")
            }
        }
    }
    
    /**
     * 重置更新设备状态
     */
    fun resetUpdateEquipmentState() {
        // A StateFlow replays its latest value to new collectors, so a finished Success or Error
        // would be handled again unless it is set back to Idle.
        _updateEquipmentState.value = UpdateEquipmentState.Idle
    }
    
    /**
     * 重置删除设备状态
     */
    fun resetDeleteEquipmentState() {
        _deleteEquipmentState.value = DeleteEquipmentState.Idle
    }
    
    /**
     * 初始化默认设备类别
     */
    fun initializeDefaultCategories() {
        viewModelScope.launch {
            _equipmentCategoriesState.value = EquipmentCategoriesState.Loading
            
            try {
                val response = apiService.initializeDefaultCategories()
                
                if (response.isSuccessful && response.body() != null) {
                    val categoriesResponse = response.body()!!
                    if (categoriesResponse.success) {
                        // A missing list becomes empty, so Success always carries a list.
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categoriesResponse.categories ?: emptyList())
                    } else {
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Error(
                            categoriesResponse.message ?: "初始化默认类别失败"
                        )
                    }
                } else {
                    _equipmentCategoriesState.value = EquipmentCategoriesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentCategoriesState.value = EquipmentCategoriesState.Error(e.message ?: "初始化默认类别失败")
            }
        }
    }
    
    /**
     * 更新类别顺序
     */
    fun updateCategoryOrder(categoryOrders: Map<Int, Int>) {
        viewModelScope.launch {
            updateCategoryOrderRequest(categoryOrders)
        }
    }
    
    /**
     * 创建类别
     */
    fun createCategory(name: String) {
        viewModelScope.launch {
            _createCategoryState.value = CreateCategoryState.Loading
            
            try {
                val request = CreateCategoryRequest(name = name)
                val response = apiService.createCategory(request)
                
                if (response.isSuccessful && response.body() != null) {
                    val categoryResponse = response.body()!!
                    if (categoryResponse.success) {
                        // Success is published before the list is refreshed, so observers of the
                        // create state don't wait for that reload.
                        _createCategoryState.value = CreateCategoryState.Success
                        // 刷新类别列表
                        getEquipmentCategories()
                    } else {
                        _createCategoryState.value = CreateCategoryState.Error(
                            categoryResponse.message ?: "创建类别失败"
                        )
                    }
                } else {
                    _createCategoryState.value = CreateCategoryState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createCategoryState.value = CreateCategoryState.Error(e.message ?: "创建类别失败")
            }
        }
    }
    
    /**
     * 重置创建类别状态
     */
    fun resetCreateCategoryState() {
        _createCategoryState.value = CreateCategoryState.Idle
    }
}
