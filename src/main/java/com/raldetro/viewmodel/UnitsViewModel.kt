/*
 * Exposes the unit list and the result of create, update and delete calls as two read-only state
 * flows, each written by coroutines in viewModelScope that call ApiService. Every request first
 * publishes Loading and then maps the outcome to Success or Error. An unsuccessful response, a
 * missing body, a false success flag and a thrown exception each yield Error. A successful
 * mutation sets the operation state and then starts a fresh getUnits, so the list reloads
 * separately.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiService
import com.raldetro.api.CreateUnitRequest
import com.raldetro.api.UpdateUnitRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UnitsViewModel(
    private val apiService: ApiService
) : ViewModel() {
    
    /**
     * Starts at Idle, so observers can tell a list that was never fetched from a load in progress.
     */
    private val _unitsState = MutableStateFlow<UnitsState>(UnitsState.Idle)
    val unitsState: StateFlow<UnitsState> = _unitsState.asStateFlow()
    
    /**
     * Shared by create, update and delete; overlapping calls write the same flow, so whichever
     * finishes last decides what observers see.
     */
    private val _unitOperationState = MutableStateFlow<UnitOperationState>(UnitOperationState.Idle)
    val unitOperationState: StateFlow<UnitOperationState> = _unitOperationState.asStateFlow()
    
    fun getUnits() {
        viewModelScope.launch {
            _unitsState.value = UnitsState.Loading
            
            try {
                val response = apiService.getUnits()
                // Both checks guard the non-null assertion below; an HTTP success with an empty
                // body gets the generic network error.
                if (response.isSuccessful && response.body() != null) {
                    val unitsResponse = response.body()!!
                    if (unitsResponse.success) {
                        // A null units list still counts as success and shows as an empty list,
                        // not as an error.
                        _unitsState.value = UnitsState.Success(unitsResponse.units ?: emptyList())
                    } else {
                        _unitsState.value = UnitsState.Error(unitsResponse.message ?: "获取机组列表失败")
                    }
                } else {
                    _unitsState.value = UnitsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // An exception without a message falls back to the same fixed text used when the
                // success flag is false.
                _unitsState.value = UnitsState.Error(e.message ?: "获取机组列表失败")
            }
        }
    }
    
    fun createUnit(name: String, code: String? = null, description: String? = null) {
        viewModelScope.launch {
            _unitOperationState.value = UnitOperationState.Loading
            
            try {
                val request = CreateUnitRequest(name, code, description)
                val response = apiService.createUnit(request)
                if (response.isSuccessful && response.body() != null) {
                    val unitResponse = response.body()!!
                    if (unitResponse.success) {
                        _unitOperationState.value = UnitOperationState.Success(unitResponse.message ?: "创建成功")
                        // This launches its own coroutine and does not wait, so Success is
                        // published before the reloaded list arrives; a failed reload shows only
                        // in unitsState.
                        getUnits() // Refresh the list
                    } else {
                        _unitOperationState.value = UnitOperationState.Error(unitResponse.message ?: "创建失败")
                    }
                } else {
                    _unitOperationState.value = UnitOperationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _unitOperationState.value = UnitOperationState.Error(e.message ?: "创建失败")
            }
        }
    }
    
    /**
     * Arguments left null go into UpdateUnitRequest as null; this method does not check which
     * fields are set.
     */
    fun updateUnit(unitId: Int, name: String? = null, code: String? = null, description: String? = null) {
        viewModelScope.launch {
            _unitOperationState.value = UnitOperationState.Loading
            
            try {
                val request = UpdateUnitRequest(name, code, description)
                val response = apiService.updateUnit(unitId, request)
                if (response.isSuccessful && response.body() != null) {
                    val unitResponse = response.body()!!
                    if (unitResponse.success) {
                        _unitOperationState.value = UnitOperationState.Success(unitResponse.message ?: "更新成功")
                        getUnits() // Refresh the list
                    } else {
                        _unitOperationState.value = UnitOperationState.Error(unitResponse.message ?: "更新失败")
                    }
                } else {
                    _unitOperationState.value = UnitOperationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _unitOperationState.value = UnitOperationState.Error(e.message ?: "更新失败")
            }
        }
    }
    
    /**
     * Follows the same steps as createUnit, but reads the response only for its success flag and
     * message.
     */
    fun deleteUnit(unitId: Int) {
        viewModelScope.launch {
            _unitOperationState.value = UnitOperationState.Loading
            
            try {
                val response = apiService.deleteUnit(unitId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _unitOperationState.value = UnitOperationState.Success(apiResponse.message ?: "删除成功")
                        getUnits() // Refresh the list
                    } else {
                        _unitOperationState.value = UnitOperationState.Error(apiResponse.message ?: "删除失败")
                    }
                } else {
                    _unitOperationState.value = UnitOperationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _unitOperationState.value = UnitOperationState.Error(e.message ?: "删除失败")
            }
        }
    }
    
    /**
     * StateFlow keeps its last value, so the latest Success or Error stays current, and reaches
     * new collectors, until this sets Idle.
     */
    fun resetUnitOperationState() {
        _unitOperationState.value = UnitOperationState.Idle
    }
}
