package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.SaveEquipmentSpecValuesRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Each operation sets Loading first, then exactly one of Success or Error once the request returns
 * or throws. Overlapping calls to the same operation each launch their own coroutine, so whichever
 * finishes last sets the final state.
 */
class EquipmentViewModel : ViewModel() {
    
    /**
     * These lateinit members must be assigned before any method here runs, because reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var apiService: ApiService
    private lateinit var _createSpecState: MutableStateFlow<CreateSpecState>
    private lateinit var _updateSpecState: MutableStateFlow<UpdateSpecState>
    private lateinit var _deleteSpecState: MutableStateFlow<DeleteSpecState>
    
    // 获取设备参数值状态
    private lateinit var _equipmentSpecValuesState: MutableStateFlow<EquipmentSpecValuesState>
    lateinit var equipmentSpecValuesState: StateFlow<EquipmentSpecValuesState>
        private set
        
    // 保存设备参数值状态
    private lateinit var _saveSpecValuesState: MutableStateFlow<SaveSpecValuesState>
    lateinit var saveSpecValuesState: StateFlow<SaveSpecValuesState>
        private set
    
    /**
     * 删除设备规格参数
     */
    fun deleteEquipmentSpec(specId: Int) {
        viewModelScope.launch {
            _deleteSpecState.value = DeleteSpecState.Loading
            try {
                val response = apiService.deleteEquipmentSpec(specId)
                // Three failures become Error: a non-2xx status or empty body, a body whose
                // success flag is false, and a thrown exception.
                if (response.isSuccessful && response.body() != null) {
                    val deleteResponse = response.body()!!
                    if (deleteResponse.success) {
                        _deleteSpecState.value = DeleteSpecState.Success
                    } else {
                        // The server's message is preferred, and the fixed text is used only when
                        // that message is null.
                        _deleteSpecState.value = DeleteSpecState.Error(deleteResponse.message ?: "删除规格参数失败")
                    }
                } else {
                    _deleteSpecState.value = DeleteSpecState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteSpecState.value = DeleteSpecState.Error(e.message ?: "删除规格参数失败")
            }
        }
    }
    
    /**
     * StateFlow skips a value equal to the current one, so an identical second result would not
     * reach collectors. Resetting to Idle between operations lets it emit again and keeps a new
     * collector from handling an old result.
     */
    fun resetCreateSpecState() {
        _createSpecState.value = CreateSpecState.Idle
    }
    
    fun resetUpdateSpecState() {
        _updateSpecState.value = UpdateSpecState.Idle
    }
    
    fun resetDeleteSpecState() {
        _deleteSpecState.value = DeleteSpecState.Idle
    }
    
    /**
     * 获取设备规格参数值
     */
    fun getEquipmentSpecValues(equipmentId: Int) {
        viewModelScope.launch {
            _equipmentSpecValuesState.value = EquipmentSpecValuesState.Loading
            try {
                val response = apiService.getEquipmentSpecValues(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val specValuesResponse = response.body()!!
                    if (specValuesResponse.success) {
                        // A null list becomes empty, so Success never carries null.
                        _equipmentSpecValuesState.value = EquipmentSpecValuesState.Success(specValuesResponse.specValues ?: emptyList())
                    } else {
                        _equipmentSpecValuesState.value = EquipmentSpecValuesState.Error(specValuesResponse.message ?: "获取设备参数值失败")
                    }
                } else {
                    _equipmentSpecValuesState.value = EquipmentSpecValuesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentSpecValuesState.value = EquipmentSpecValuesState.Error(e.message ?: "获取设备参数值失败")
            }
        }
    }
    
    /**
     * 保存设备规格参数值
     */
    fun saveEquipmentSpecValues(equipmentId: Int, specValues: Map<String, String>) {
        viewModelScope.launch {
            _saveSpecValuesState.value = SaveSpecValuesState.Loading
            try {
                // The map is sent as it is given, so an empty map still makes a request.
                val requestBody = SaveEquipmentSpecValuesRequest(specValues)
                val response = apiService.saveEquipmentSpecValues(equipmentId, requestBody)
                if (response.isSuccessful && response.body() != null) {
                    val saveResponse = response.body()!!
                    if (saveResponse.success) {
                        _saveSpecValuesState.value = SaveSpecValuesState.Success
                    } else {
                        _saveSpecValuesState.value = SaveSpecValuesState.Error(saveResponse.message ?: "保存设备参数值失败")
                    }
                } else {
                    _saveSpecValuesState.value = SaveSpecValuesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _saveSpecValuesState.value = SaveSpecValuesState.Error(e.message ?: "保存设备参数值失败")
            }
        }
    }
    
    fun resetSaveSpecValuesState() {
        _saveSpecValuesState.value = SaveSpecValuesState.Idle
    }
    
    // 获取按类别分组的设备参数值状态
    private lateinit var _categoryEquipmentSpecValuesState: MutableStateFlow<CategoryEquipmentSpecValuesState>
    lateinit var categoryEquipmentSpecValuesState: StateFlow<CategoryEquipmentSpecValuesState>
        private set
        
    /**
     * 获取按类别分组的设备参数值
     */
    fun getCategoryEquipmentSpecValues(categoryId: Int) {
        viewModelScope.launch {
            _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Loading
            try {
                val response = apiService.getCategoryEquipmentSpecValues(categoryId)
                if (response.isSuccessful && response.body() != null) {
                    val categoryResponse = response.body()!!
                    if (categoryResponse.success) {
                        _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Success(
                            categoryResponse.equipmentSpecValues ?: emptyList()
                        )
                    } else {
                        _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Error(
                            categoryResponse.message ?: "获取类别设备参数值失败"
                        )
                    }
                } else {
                    _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Unlike the other operations, this one keeps the fixed text and appends the
                // exception message after it.
                _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Error("获取类别设备参数值失败: ${e.message}")
            }
        }
    }
    
    fun resetCategoryEquipmentSpecValuesState() {
        _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Idle
    }
    
    // 设备照片相关状态
    lateinit var equipmentPhotosState: StateFlow<EquipmentPhotosState>
        private set
        
    // 照片上传状态
    lateinit var uploadPhotoState: StateFlow<UploadPhotoState>
        private set
    
}
