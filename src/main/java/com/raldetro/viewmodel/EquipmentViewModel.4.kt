package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.CreateEquipmentSpecRequest
import com.raldetro.api.CreateSpecItem
import com.raldetro.api.UpdateCategoryRequest
import com.raldetro.api.UpdateEquipmentSpecRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// 更新类别状态
sealed class UpdateCategoryState {
    object Idle : UpdateCategoryState()
    object Loading : UpdateCategoryState()
    object Success : UpdateCategoryState()
    data class Error(val message: String) : UpdateCategoryState()
}

// 删除类别状态
sealed class DeleteCategoryState {
    object Idle : DeleteCategoryState()
    object Loading : DeleteCategoryState()
    object Success : DeleteCategoryState()
    data class Error(val message: String) : DeleteCategoryState()
}

// 规格参数列表状态
sealed class EquipmentSpecsState {
    object Idle : EquipmentSpecsState()
    object Loading : EquipmentSpecsState()
    data class Success(val specs: List<com.raldetro.api.EquipmentSpec>) : EquipmentSpecsState()
    data class Error(val message: String) : EquipmentSpecsState()
}

// 创建规格参数状态
sealed class CreateSpecState {
    object Idle : CreateSpecState()
    object Loading : CreateSpecState()
    object Success : CreateSpecState()
    data class Error(val message: String) : CreateSpecState()
}

// 更新规格参数状态
sealed class UpdateSpecState {
    object Idle : UpdateSpecState()
    object Loading : UpdateSpecState()
    object Success : UpdateSpecState()
    data class Error(val message: String) : UpdateSpecState()
}

// 删除规格参数状态
sealed class DeleteSpecState {
    object Idle : DeleteSpecState()
    object Loading : DeleteSpecState()
    object Success : DeleteSpecState()
    data class Error(val message: String) : DeleteSpecState()
}

/**
 * Each operation owns one StateFlow that starts at Idle, moves to Loading, then ends in Success or
 * Error. Only the reset methods move a state back to Idle.
 */
class EquipmentViewModel : ViewModel() {
    /**
     * Must be assigned before any request method runs. An unassigned access throws inside the try
     * block, so the call ends in Error with that exception's message.
     */
    private lateinit var apiService: ApiService
    
    private val _updateCategoryState = MutableStateFlow<UpdateCategoryState>(UpdateCategoryState.Idle)
    
    private val _deleteCategoryState = MutableStateFlow<DeleteCategoryState>(DeleteCategoryState.Idle)
    
    private val _equipmentSpecsState = MutableStateFlow<EquipmentSpecsState>(EquipmentSpecsState.Idle)
    val equipmentSpecsState: StateFlow<EquipmentSpecsState> = _equipmentSpecsState.asStateFlow()
    
    private val _createSpecState = MutableStateFlow<CreateSpecState>(CreateSpecState.Idle)
    val createSpecState: StateFlow<CreateSpecState> = _createSpecState.asStateFlow()
    
    private val _updateSpecState = MutableStateFlow<UpdateSpecState>(UpdateSpecState.Idle)
    val updateSpecState: StateFlow<UpdateSpecState> = _updateSpecState.asStateFlow()
    
    private val _deleteSpecState = MutableStateFlow<DeleteSpecState>(DeleteSpecState.Idle)
    val deleteSpecState: StateFlow<DeleteSpecState> = _deleteSpecState.asStateFlow()
    
    // 更新类别
    fun updateCategory(categoryId: Int, name: String) {
        viewModelScope.launch {
            _updateCategoryState.value = UpdateCategoryState.Loading
            try {
                val updateRequest = UpdateCategoryRequest(name = name)
                val updateResponse = apiService.updateCategory(categoryId, updateRequest)
                
                // There are three failure paths. A non-2xx response or empty body gives the fixed
                // network message. A body with success false gives the server message or a
                // fallback. A thrown exception gives its message or the same fallback.
                if (updateResponse.isSuccessful && updateResponse.body() != null) {
                    // body() was checked for null just above, so this relies on body() returning
                    // the same object on a second call.
                    val response = updateResponse.body()!!
                    if (response.success) {
                        // Success is set before the list is refetched, so observers see Success
                        // even if that refetch later fails.
                        _updateCategoryState.value = UpdateCategoryState.Success
                        // 重新获取类别列表
                        getEquipmentCategories()
                    } else {
                        _updateCategoryState.value = UpdateCategoryState.Error(response.message ?: "更新类别失败")
                    }
                } else {
                    _updateCategoryState.value = UpdateCategoryState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateCategoryState.value = UpdateCategoryState.Error(e.message ?: "更新类别失败")
            }
        }
    }
    
    // 删除类别
    fun deleteCategory(categoryId: Int) {
        viewModelScope.launch {
            _deleteCategoryState.value = DeleteCategoryState.Loading
            try {
                val deleteResponse = apiService.deleteCategory(categoryId)
                
                if (deleteResponse.isSuccessful && deleteResponse.body() != null) {
                    val response = deleteResponse.body()!!
                    if (response.success) {
                        _deleteCategoryState.value = DeleteCategoryState.Success
                        // 重新获取类别列表
                        getEquipmentCategories()
                    } else {
                        _deleteCategoryState.value = DeleteCategoryState.Error(response.message ?: "删除类别失败")
                    }
                } else {
                    _deleteCategoryState.value = DeleteCategoryState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteCategoryState.value = DeleteCategoryState.Error(e.message ?: "删除类别失败")
            }
        }
    }
    
    // 重置更新类别状态
    fun resetUpdateCategoryState() {
        // StateFlow drops a value equal to the current one. Because Success is an object, a second
        // successful update would not emit again unless the state is first reset to Idle. An Error
        // with the same message behaves the same way.
        _updateCategoryState.value = UpdateCategoryState.Idle
    }
    
    // 重置删除类别状态
    fun resetDeleteCategoryState() {
        _deleteCategoryState.value = DeleteCategoryState.Idle
    }
    
    // 获取规格参数列表
    fun getEquipmentSpecs(categoryId: Int) {
        viewModelScope.launch {
            // Loading replaces any earlier Success, so a list already on screen is no longer in
            // this state while it reloads.
            _equipmentSpecsState.value = EquipmentSpecsState.Loading
            try {
                val specsResponse = apiService.getEquipmentSpecs(categoryId)
                
                if (specsResponse.isSuccessful && specsResponse.body() != null) {
                    val response = specsResponse.body()!!
                    if (response.success) {
                        // A null specs field becomes an empty list, so Success always carries a
                        // list.
                        _equipmentSpecsState.value = EquipmentSpecsState.Success(response.specs ?: emptyList())
                    } else {
                        _equipmentSpecsState.value = EquipmentSpecsState.Error(response.message ?: "获取规格参数列表失败")
                    }
                } else {
                    _equipmentSpecsState.value = EquipmentSpecsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentSpecsState.value = EquipmentSpecsState.Error(e.message ?: "获取规格参数列表失败")
            }
        }
    }
    
    // 创建规格参数
    fun createEquipmentSpec(categoryId: Int, name: String) {
        viewModelScope.launch {
            _createSpecState.value = CreateSpecState.Loading
            try {
                // This always sends exactly one item, with input type "text" and sort order 0,
                // whatever specs the category already has.
                val createRequest = CreateEquipmentSpecRequest(
                    specs = listOf(
                        CreateSpecItem(
                            name = name,
                            inputType = "text",
                            sortOrder = 0
                        )
                    )
                )
                val createResponse = apiService.createEquipmentSpec(categoryId, createRequest)
                
                if (createResponse.isSuccessful && createResponse.body() != null) {
                    val response = createResponse.body()!!
                    if (response.success) {
                        // The specs list is not refetched here, so getEquipmentSpecs must be
                        // called again to show the new spec. The same holds after an update.
                        _createSpecState.value = CreateSpecState.Success
                    } else {
                        _createSpecState.value = CreateSpecState.Error(response.message ?: "创建规格参数失败")
                    }
                } else {
                    _createSpecState.value = CreateSpecState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createSpecState.value = CreateSpecState.Error(e.message ?: "创建规格参数失败")
            }
        }
    }
    
    // 更新规格参数
    fun updateEquipmentSpec(specId: Int, name: String) {
        viewModelScope.launch {
            _updateSpecState.value = UpdateSpecState.Loading
            try {
                val updateRequest = UpdateEquipmentSpecRequest(name = name)
                val updateResponse = apiService.updateEquipmentSpec(specId, updateRequest)
                
                if (updateResponse.isSuccessful && updateResponse.body() != null) {
                    val response = updateResponse.body()!!
                    if (response.success) {
                        // Unlike the category update, this does not reload anything on success.
                        _updateSpecState.value = UpdateSpecState.Success
                    } else {
                        _updateSpecState.value = UpdateSpecState.Error(response.message ?: "更新规格参数失败")
                    }
                } else {
                    _updateSpecState.value = UpdateSpecState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateSpecState.value = UpdateSpecState.Error(e.message ?: "更新规格参数失败")
            }
        }
    }
    
}
