package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiService
import com.raldetro.api.CreateEquipmentChildData
import com.raldetro.api.CreateEquipmentChildrenRequest
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.EquipmentCategory
import com.raldetro.database.AppDatabase
import com.raldetro.database.EquipmentCategoryEntity
import com.raldetro.models.Equipment

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EquipmentViewModel(
    private val apiService: ApiService,
    private val tokenManager: TokenManager,
    private val database: AppDatabase? = null
) : ViewModel() {

    // 添加设备相关状态
    sealed class CreateEquipmentState {
        object Idle : CreateEquipmentState()
        object Loading : CreateEquipmentState()
        /**
         * The equipment is nullable because the child-creation path can succeed without a returned
         * item.
         */
        data class Success(val equipment: Equipment?) : CreateEquipmentState()
        data class Error(val message: String) : CreateEquipmentState()
    }
    
    // 设备类别相关状态
    sealed class EquipmentCategoriesState {
        object Idle : EquipmentCategoriesState()
        object Loading : EquipmentCategoriesState()
        data class Success(val categories: List<EquipmentCategory>) : EquipmentCategoriesState()
        data class Error(val message: String) : EquipmentCategoriesState()
    }
    
    private val _createEquipmentState = MutableStateFlow<CreateEquipmentState>(CreateEquipmentState.Idle)
    /**
     * Read-only view; only this class changes the state.
     */
    val createEquipmentState: StateFlow<CreateEquipmentState> = _createEquipmentState
    
    private val _equipmentCategoriesState = MutableStateFlow<EquipmentCategoriesState>(EquipmentCategoriesState.Idle)
    val equipmentCategoriesState: StateFlow<EquipmentCategoriesState> = _equipmentCategoriesState
    
    /**
     * 创建设备
     */
    fun createEquipment(
        name: String,
        code: String? = null,
        category: String? = null,
        description: String? = null,
        location: String? = null,
        status: String = "normal",
        unitId: Int? = null,
        parentId: Int? = null
    ) {
        // Overlapping calls each launch their own coroutine, so the last one to finish decides the
        // final state.
        viewModelScope.launch {
            _createEquipmentState.value = CreateEquipmentState.Loading
            try {
                val request = CreateEquipmentRequest(
                    name = name,
                    code = code,
                    category = category,
                    description = description,
                    location = location,
                    status = status,
                    unitId = unitId,
                    parentId = parentId
                )
                
                val response = apiService.createEquipment(request)
                
                // A 2xx reply with an empty body is reported the same as an HTTP failure.
                if (response.isSuccessful && response.body() != null) {
                    val equipmentResponse = response.body()!!
                    if (equipmentResponse.success) {
                        _createEquipmentState.value = CreateEquipmentState.Success(equipmentResponse.equipment)
                    } else {
                        _createEquipmentState.value = CreateEquipmentState.Error(
                            equipmentResponse.message ?: "创建设备失败"
                        )
                    }
                } else {
                    _createEquipmentState.value = CreateEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // The exception message is shown as is; the fixed text is used only when the
                // message is null.
                _createEquipmentState.value = CreateEquipmentState.Error(e.message ?: "创建设备失败")
            }
        }
    }
    
    /**
     * 创建子设备
     */
    fun createEquipmentChild(
        parentId: Int,
        name: String,
        code: String? = null,
        category: String? = null,
        description: String? = null,
        location: String? = null,
        status: String = "normal"
    ) {
        viewModelScope.launch {
            // Both create functions write the same state, so an observer cannot tell which call
            // produced a given Success or Error.
            _createEquipmentState.value = CreateEquipmentState.Loading
            try {
                val childData = CreateEquipmentChildData(
                    name = name,
                    code = code,
                    category = category,
                    description = description,
                    location = location,
                    status = status
                )
                
                val request = CreateEquipmentChildrenRequest(
                    children = listOf(childData)
                )
                
                val response = apiService.createEquipmentChildren(parentId, request)
                
                if (response.isSuccessful && response.body() != null) {
                    val childrenResponse = response.body()!!
                    if (childrenResponse.success) {
                        // 获取第一个创建的子设备
                        val firstChild = childrenResponse.equipments?.firstOrNull()
                        _createEquipmentState.value = CreateEquipmentState.Success(firstChild)
                    } else {
                        _createEquipmentState.value = CreateEquipmentState.Error(
                            childrenResponse.message ?: "创建子设备失败"
                        )
                    }
                } else {
                    _createEquipmentState.value = CreateEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createEquipmentState.value = CreateEquipmentState.Error(e.message ?: "创建子设备失败")
            }
        }
    }
    
    /**
     * 重置创建设备状态
     */
    fun resetCreateEquipmentState() {
        // StateFlow replays its last value to new collectors, so without this reset a returning
        // screen would see the previous Success or Error again.
        _createEquipmentState.value = CreateEquipmentState.Idle
    }
    
    /**
     * 获取设备类别列表 - 先从本地数据库读取，如果没有数据则从服务器获取
     */
    fun getEquipmentCategories() {
        viewModelScope.launch {
            _equipmentCategoriesState.value = EquipmentCategoriesState.Loading
            
            // A failed local read is deliberately swallowed so the server fetch below still runs;
            // no Error state is emitted for it.
            try {
                // 先尝试从本地数据库读取
                val localCategories = database?.equipmentCategoryDao()?.getAllCategoriesSync()
                // An empty or missing local table falls through to the server, as does a null
                // database, because the safe calls yield null there.
                if (!localCategories.isNullOrEmpty()) {
                    // 将本地Entity转换为API Model
                    val categories = localCategories.map { entity ->
                        EquipmentCategory(
                            id = entity.id,
                            name = entity.name,
                            description = entity.description,
                            order = entity.order,
                            createdAt = entity.createdAt,
                            updatedAt = entity.updatedAt
                        )
                    }
                    _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categories)
                    return@launch
                }
            } catch (e: Exception) {
                // 读取本地数据库失败，继续从服务器获取
            }
            
            // 本地没有数据，从服务器获取
            syncEquipmentCategoriesFromServer()
        }
    }
    
    /**
     * 从服务器同步设备类别到本地数据库
     */
    fun syncEquipmentCategoriesFromServer() {
        viewModelScope.launch {
            // This sets Loading again even when called from getEquipmentCategories, which already
            // did so; it runs as its own coroutine, not awaited by the caller.
            _equipmentCategoriesState.value = EquipmentCategoriesState.Loading
            
            try {
                val response = apiService.getEquipmentCategories()
                
                if (response.isSuccessful && response.body() != null) {
                    val categoriesResponse = response.body()!!
                    if (categoriesResponse.success) {
                        val categories = categoriesResponse.categories ?: emptyList()
                        
                        // 保存到本地数据库
                        database?.let { db ->
                            // 先清空旧数据
                            db.equipmentCategoryDao().deleteAllCategories()
                            
                            // 如果没有数据，直接返回
                            if (categories.isEmpty()) {
                                _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categories)
                                // Success has already been emitted here, so skipping the final
                                // assignment below loses nothing.
                                return@launch
                            }
                            
                            // 将API Model转换为Entity并保存
                            val entities = categories.map { category ->
                                EquipmentCategoryEntity(
                                    id = category.id,
                                    name = category.name,
                                    description = category.description,
                                    order = category.order,
                                    createdAt = category.createdAt,
                                    updatedAt = category.updatedAt,
                                    cachedAt = System.currentTimeMillis()
                                )
                            }
                            db.equipmentCategoryDao().insertAllCategories(entities)
                        }
                        
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categories)
                    } else {
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Error(
                            categoriesResponse.message ?: "获取设备类别失败"
                        )
                    }
                } else {
                    _equipmentCategoriesState.value = EquipmentCategoriesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentCategoriesState.value = EquipmentCategoriesState.Error(e.message ?: "获取设备类别失败")
            }
        }
    }
}
