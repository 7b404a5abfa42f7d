package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiClient
import com.raldetro.api.ApiService
import com.raldetro.api.SetActiveComponentRequest
import com.raldetro.api.UpdateComponentRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Each operation owns its own StateFlow that moves Idle, then Loading, then Success or Error, and
 * stays on that last state until a reset call or the next run.
 */
class EquipmentViewModel : ViewModel() {
    
    private val apiService: ApiService = ApiClient.apiService
    
    // 设备列表状态
    private val _equipmentListState = MutableStateFlow<EquipmentListState>(EquipmentListState.Idle)
    /**
     * Read-only view of the mutable flow so only this class can change the state.
     */
    val equipmentListState: StateFlow<EquipmentListState> = _equipmentListState
    private val _equipmentDetailState = MutableStateFlow<EquipmentDetailState>(EquipmentDetailState.Idle)
    val equipmentDetailState: StateFlow<EquipmentDetailState> = _equipmentDetailState
    private val _createEquipmentState = MutableStateFlow<CreateEquipmentState>(CreateEquipmentState.Idle)
    val createEquipmentState: StateFlow<CreateEquipmentState> = _createEquipmentState
    private val _updateEquipmentState = MutableStateFlow<UpdateEquipmentState>(UpdateEquipmentState.Idle)
    val updateEquipmentState: StateFlow<UpdateEquipmentState> = _updateEquipmentState
    private val _deleteEquipmentState = MutableStateFlow<DeleteEquipmentState>(DeleteEquipmentState.Idle)
    val deleteEquipmentState: StateFlow<DeleteEquipmentState> = _deleteEquipmentState
    private val _createComponentState = MutableStateFlow<CreateComponentState>(CreateComponentState.Idle)
    val createComponentState: StateFlow<CreateComponentState> = _createComponentState
    private val _updateComponentState = MutableStateFlow<UpdateComponentState>(UpdateComponentState.Idle)
    val updateComponentState: StateFlow<UpdateComponentState> = _updateComponentState
    private val _deleteComponentState = MutableStateFlow<DeleteComponentState>(DeleteComponentState.Idle)
    val deleteComponentState: StateFlow<DeleteComponentState> = _deleteComponentState
    private val _activateComponentState = MutableStateFlow<ActivateComponentState>(ActivateComponentState.Idle)
    val activateComponentState: StateFlow<ActivateComponentState> = _activateComponentState
    private val _weldLocationsState = MutableStateFlow<WeldLocationsState>(WeldLocationsState.Idle)
    val weldLocationsState: StateFlow<WeldLocationsState> = _weldLocationsState
    private val _createWeldLocationState = MutableStateFlow<CreateWeldLocationState>(CreateWeldLocationState.Idle)
    val createWeldLocationState: StateFlow<CreateWeldLocationState> = _createWeldLocationState
    private val _updateWeldLocationState = MutableStateFlow<UpdateWeldLocationState>(UpdateWeldLocationState.Idle)
    val updateWeldLocationState: StateFlow<UpdateWeldLocationState> = _updateWeldLocationState
    private val _deleteWeldLocationState = MutableStateFlow<DeleteWeldLocationState>(DeleteWeldLocationState.Idle)
    val deleteWeldLocationState: StateFlow<DeleteWeldLocationState> = _deleteWeldLocationState
    /**
     * Only code is required; name and description may be null and are passed through to the
     * request as they are.
     */
    public fun updateComponent(componentId: Int, code: String, name: String?, description: String?) {
        viewModelScope.launch {
            _updateComponentState.value = UpdateComponentState.Loading
            try {
                val request = UpdateComponentRequest(code, name, description)
                val response = apiService.updateComponent(componentId, request)
                // A 2xx status alone is not enough. The body must also be non-null, because the
                // server reports its own success flag inside it.
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        _updateComponentState.value = UpdateComponentState.Success
                    } else {
                        // The server's message is preferred; the fixed text is used only when it
                        // sends none.
                        _updateComponentState.value = UpdateComponentState.Error(result.message ?: "更新部件失败")
                    }
                } else {
                    // A non-2xx status and an empty body both produce this same message, so the
                    // HTTP status code is not shown.
                    _updateComponentState.value = UpdateComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Any thrown exception becomes an Error. If the exception has no message, the
                // template prints "null".
                _updateComponentState.value = UpdateComponentState.Error("更新部件失败: ${e.message}")
            }
        }
    }
    public fun deleteComponent(componentId: Int) {
        viewModelScope.launch {
            _deleteComponentState.value = DeleteComponentState.Loading
            try {
                val response = apiService.deleteComponent(componentId)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        _deleteComponentState.value = DeleteComponentState.Success
                    } else {
                        _deleteComponentState.value = DeleteComponentState.Error(result.message ?: "删除部件失败")
                    }
                } else {
                    _deleteComponentState.value = DeleteComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteComponentState.value = DeleteComponentState.Error("删除部件失败: ${e.message}")
            }
        }
    }
    /**
     * equipmentId selects the equipment in the path, and componentId travels in the request body.
     */
    public fun activateComponent(equipmentId: Int, componentId: Int) {
        viewModelScope.launch {
            _activateComponentState.value = ActivateComponentState.Loading
            try {
                val request = SetActiveComponentRequest(componentId)
                val response = apiService.setActiveComponent(equipmentId, request)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        _activateComponentState.value = ActivateComponentState.Success
                    } else {
                        _activateComponentState.value = ActivateComponentState.Error(result.message ?: "激活部件失败")
                    }
                } else {
                    _activateComponentState.value = ActivateComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _activateComponentState.value = ActivateComponentState.Error("激活部件失败: ${e.message}")
            }
        }
    }
    /**
     * StateFlow drops a value equal to the current one, so Success must be reset to Idle before a
     * second Success can reach collectors.
     */
    public fun resetCreateComponentState() {
        _createComponentState.value = CreateComponentState.Idle
    }
    public fun resetUpdateComponentState() {
        _updateComponentState.value = UpdateComponentState.Idle
    }
    public fun resetDeleteComponentState() {
        _deleteComponentState.value = DeleteComponentState.Idle
    }
    public fun resetActivateComponentState() {
        _activateComponentState.value = ActivateComponentState.Idle
    }
    /**
     * This and getEquipmentWeldLocations write the same flow. With overlapping calls, whichever
     * finishes last decides the shown list.
     */
    public fun getWeldLocations(photoId: Int) {
        viewModelScope.launch {
            _weldLocationsState.value = WeldLocationsState.Loading
            try {
                val response = apiService.getWeldLocations(photoId)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    // A response with the success flag set but a null list is reported as an
                    // Error, not as an empty Success.
                    if (result.success && result.weldLocations != null) {
                        _weldLocationsState.value = WeldLocationsState.Success(result.weldLocations)
                    } else {
                        _weldLocationsState.value = WeldLocationsState.Error(result.message ?: "获取焊口标记列表失败")
                    }
                } else {
                    _weldLocationsState.value = WeldLocationsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _weldLocationsState.value = WeldLocationsState.Error("获取焊口标记列表失败: ${e.message}")
            }
        }
    }
    public fun getEquipmentWeldLocations(equipmentId: Int) {
        viewModelScope.launch {
            // Loading replaces any earlier list right away, so the old result is not shown while
            // the new request runs.
            _weldLocationsState.value = WeldLocationsState.Loading
            try {
                val response = apiService.getEquipmentWeldLocations(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success && result.weldLocations != null) {
                        _weldLocationsState.value = WeldLocationsState.Success(result.weldLocations)
                    } else {
                        _weldLocationsState.value = WeldLocationsState.Error(result.message ?: "获取设备焊口标记失败")
                    }
                } else {
                    _weldLocationsState.value = WeldLocationsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _weldLocationsState.value = WeldLocationsState.Error("获取设备焊口标记失败: ${e.message}")
            }
        }
    }
}
