package com.raldetro.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.Create3DModelRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds one state flow per 3D-model operation on an equipment item. Each operation writes only its
 * own flow, except that a finished progress check and a successful delete also update the
 * current-model state.
 */
class EquipmentViewModel : ViewModel() {
    
    private val apiService = RetrofitClient.apiService
    
    // 创建3D模型状态
    private val _create3DModelState = MutableStateFlow<Create3DModelState>(Create3DModelState.Idle)
    
    // 当前3D模型状态
    private val _current3DModelState = MutableStateFlow<Current3DModelState>(Current3DModelState.Idle)
    
    // 模型处理进度状态
    private val _modelProgressState = MutableStateFlow<ModelProgressState>(ModelProgressState.Idle)
    
    // 删除3D模型状态
    private val _delete3DModelState = MutableStateFlow<Delete3DModelState>(Delete3DModelState.Idle)
    val delete3DModelState: StateFlow<Delete3DModelState> = _delete3DModelState
    
    /**
     * 创建器材的3D模型
     */
    fun create3DModel(equipmentId: Int, photoCount: Int) {
        viewModelScope.launch {
            _create3DModelState.value = Create3DModelState.Loading
            try {
                val request = Create3DModelRequest(photoCount)
                val response = apiService.create3DModel(equipmentId, request)
                // A successful status with a null body is reported like an HTTP failure, using the
                // response code.
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.data != null) {
                        _create3DModelState.value = Create3DModelState.Success(apiResponse.data!!)
                    } else {
                        _create3DModelState.value = Create3DModelState.Error(apiResponse.message ?: "创建3D模型失败")
                    }
                } else {
                    val errorBody = response.errorBody()?.string()
                    Log.e("EquipmentViewModel", "创建3D模型失败: ${response.code()}, $errorBody")
                    _create3DModelState.value = Create3DModelState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("EquipmentViewModel", "创建3D模型异常: ${e.message}", e)
                _create3DModelState.value = Create3DModelState.Error("创建3D模型失败: ${e.message ?: "未知错误"}")
            }
        }
    }
    
    /**
     * 重置创建3D模型状态
     */
    fun resetCreate3DModelState() {
        // A StateFlow replays its current value to new collectors, so resetting to Idle keeps an
        // old Success or Error from being handled again.
        _create3DModelState.value = Create3DModelState.Idle
    }
    
    /**
     * 获取器材的3D模型列表
     */
    fun get3DModels(equipmentId: Int) {
        viewModelScope.launch {
            _current3DModelState.value = Current3DModelState.Loading
            try {
                val response = apiService.get3DModels(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    // Only a successful, non-empty list can yield Success. The model with the
                    // highest id is taken as the newest, so the order the server returns the list
                    // in does not matter.
                    if (apiResponse.success && apiResponse.data != null && apiResponse.data!!.isNotEmpty()) {
                        // 获取最新的模型
                        val latestModel = apiResponse.data!!.maxByOrNull { it.id }
                        if (latestModel != null) {
                            _current3DModelState.value = Current3DModelState.Success(latestModel)
                        } else {
                            _current3DModelState.value = Current3DModelState.NotFound
                        }
                    } else {
                        _current3DModelState.value = Current3DModelState.NotFound
                    }
                } else {
                    // HTTP errors, a missing body and thrown exceptions all end in NotFound, so
                    // observers cannot tell a failed request from equipment without a model.
                    _current3DModelState.value = Current3DModelState.NotFound
                }
            } catch (e: Exception) {
                Log.e("EquipmentViewModel", "获取3D模型失败: ${e.message}", e)
                _current3DModelState.value = Current3DModelState.NotFound
            }
        }
    }
    
    /**
     * 检查模型处理进度
     */
    fun checkModelProgress(equipmentId: Int, modelId: Int) {
        // No Loading state is emitted here. Unsuccessful responses and exceptions leave the
        // progress state unchanged, so repeated calls keep the last known value.
        viewModelScope.launch {
            try {
                val response = apiService.get3DModel(equipmentId, modelId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.data != null) {
                        val model = apiResponse.data!!
                        // A non-empty fileUrl marks the model as finished, and the finished model
                        // also becomes the current model so both flows agree.
                        if (!model.fileUrl.isNullOrEmpty()) {
                            _modelProgressState.value = ModelProgressState.Complete(model)
                            _current3DModelState.value = Current3DModelState.Success(model)
                        } else {
                            _modelProgressState.value = ModelProgressState.Processing
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("EquipmentViewModel", "检查模型进度失败: ${e.message}")
            }
        }
    }
    
    /**
     * 重置当前3D模型状态
     */
    fun resetCurrent3DModelState() {
        _current3DModelState.value = Current3DModelState.Idle
    }
    
    /**
     * 重置模型处理进度状态
     */
    fun resetModelProgressState() {
        _modelProgressState.value = ModelProgressState.Idle
    }
    
    /**
     * 删除3D模型
     */
    fun delete3DModel(equipmentId: Int, modelId: Int) {
        viewModelScope.launch {
            _delete3DModelState.value = Delete3DModelState.Loading
            try {
                val response = apiService.delete3DModel(equipmentId, modelId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        // Success is published before the refresh. The refresh launches its own
                        // coroutine, so this one does not wait for it, and the current-model state
                        // passes through Loading again.
                        _delete3DModelState.value = Delete3DModelState.Success
                        // 刷新3D模型列表
                        get3DModels(equipmentId)
                    } else {
                        _delete3DModelState.value = Delete3DModelState.Error(apiResponse.message ?: "删除3D模型失败")
                    }
                } else {
                    val errorBody = response.errorBody()?.string()
                    Log.e("EquipmentViewModel", "删除3D模型失败: ${response.code()}, $errorBody")
                    _delete3DModelState.value = Delete3DModelState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("EquipmentViewModel", "删除3D模型异常: ${e.message}", e)
                _delete3DModelState.value = Delete3DModelState.Error("删除3D模型失败: ${e.message ?: "未知错误"}")
            }
        }
    }
    
    /**
     * 重置删除3D模型状态
     */
    fun resetDelete3DModelState() {
        _delete3DModelState.value = Delete3DModelState.Idle
    }
}
