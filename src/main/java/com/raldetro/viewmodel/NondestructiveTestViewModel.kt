/*
 * Tracks four independent request states for nondestructive-test entry: equipment search, an
 * equipment's weld locations, one weld location's test history, and record creation. Each loading
 * method launches a coroutine in viewModelScope, sets its state to Loading, calls one ApiService
 * method and maps the reply to Success or Error. Each reset method puts one state back to Idle.
 * Screens read only the public StateFlows, while every write goes through the private
 * MutableStateFlows here. The four states share nothing, so any id passed from one call to the
 * next comes from the caller.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiService
import com.raldetro.api.CreateNondestructiveTestRecordsRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 无损检测ViewModel
 * 管理无损检测录入相关的状态和操作
 */
class NondestructiveTestViewModel(private val apiService: ApiService) : ViewModel() {
    
    // 设备搜索状态
    private val _equipmentSearchState = MutableStateFlow<EquipmentSearchState>(EquipmentSearchState.Idle)
    /**
     * Read-only view of the backing flow; a collector receives the latest state at once and then
     * later assignments.
     */
    val equipmentSearchState: StateFlow<EquipmentSearchState> = _equipmentSearchState.asStateFlow()
    
    // 设备焊口列表状态
    private val _weldLocationsState = MutableStateFlow<NDTWeldLocationsState>(NDTWeldLocationsState.Idle)
    val weldLocationsState: StateFlow<NDTWeldLocationsState> = _weldLocationsState.asStateFlow()
    
    // 焊口检测历史状态
    private val _weldLocationHistoryState = MutableStateFlow<WeldLocationHistoryState>(WeldLocationHistoryState.Idle)
    val weldLocationHistoryState: StateFlow<WeldLocationHistoryState> = _weldLocationHistoryState.asStateFlow()
    
    // 创建检测记录状态
    private val _createRecordsState = MutableStateFlow<CreateRecordsState>(CreateRecordsState.Idle)
    val createRecordsState: StateFlow<CreateRecordsState> = _createRecordsState.asStateFlow()
    
    /**
     * 搜索设备
     * @param unitId 单位ID
     * @param keyword 搜索关键词，为空白时直接返回空列表
     */
    fun searchEquipment(unitId: Int, keyword: String) {
        viewModelScope.launch {
            // The blank check runs inside the coroutine, so a blank or whitespace-only keyword
            // yields Success with an empty list without any request and without passing through
            // Loading.
            if (keyword.isBlank()) {
                _equipmentSearchState.value = EquipmentSearchState.Success(emptyList())
                return@launch
            }
            
            // Earlier searches are not cancelled, so if two overlap, the state ends with whichever
            // reply arrives last.
            _equipmentSearchState.value = EquipmentSearchState.Loading
            try {
                val response = apiService.searchEquipmentForNDT(unitId, keyword)
                // Failures fall into three tiers. A non-2xx status or empty body gives the fixed
                // network message. A body with success false gives the server message or a
                // default. A thrown exception gives the default plus the exception text.
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    // A success flag with a null equipments list counts as a failure, not as an
                    // empty result.
                    if (result.success && result.equipments != null) {
                        _equipmentSearchState.value = EquipmentSearchState.Success(result.equipments)
                    } else {
                        _equipmentSearchState.value = EquipmentSearchState.Error(
                            result.message ?: "搜索设备失败"
                        )
                    }
                } else {
                    _equipmentSearchState.value = EquipmentSearchState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentSearchState.value = EquipmentSearchState.Error("搜索设备失败: ${e.message}")
            }
        }
    }
    
    /**
     * 获取设备焊口列表
     * @param equipmentId 设备ID
     * @param componentId 部件ID（可选）
     */
    fun getWeldLocations(equipmentId: Int, componentId: Int? = null) {
        viewModelScope.launch {
            _weldLocationsState.value = NDTWeldLocationsState.Loading
            try {
                val response = apiService.getWeldLocationsForNDT(equipmentId, componentId)
                // The same three failure tiers as in searchEquipment apply, and a success flag
                // with null weldLocations also becomes Error.
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success && result.weldLocations != null) {
                        _weldLocationsState.value = NDTWeldLocationsState.Success(result.weldLocations)
                    } else {
                        _weldLocationsState.value = NDTWeldLocationsState.Error(
                            result.message ?: "获取焊口列表失败"
                        )
                    }
                } else {
                    _weldLocationsState.value = NDTWeldLocationsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _weldLocationsState.value = NDTWeldLocationsState.Error("获取焊口列表失败: ${e.message}")
            }
        }
    }
    
    /**
     * 获取焊口的检测历史
     * @param weldLocationId 焊口ID
     */
    fun getWeldLocationHistory(weldLocationId: Int) {
        viewModelScope.launch {
            _weldLocationHistoryState.value = WeldLocationHistoryState.Loading
            try {
                val response = apiService.getWeldLocationTestHistory(weldLocationId)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        // If success is true but weldLocation is null, the !! throws inside the
                        // try, so the state becomes Error with the default history message plus
                        // the exception text.
                        val weldLocation = result.weldLocation!!
                        // A missing record list is accepted as empty, so a weld location with no
                        // tests still reaches Success.
                        val testRecords = result.testRecords ?: emptyList()
                        _weldLocationHistoryState.value = WeldLocationHistoryState.Success(
                            weldLocation,
                            testRecords
                        )
                    } else {
                        _weldLocationHistoryState.value = WeldLocationHistoryState.Error(
                            result.message ?: "获取焊口历史失败"
                        )
                    }
                } else {
                    _weldLocationHistoryState.value = WeldLocationHistoryState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _weldLocationHistoryState.value = WeldLocationHistoryState.Error("获取焊口历史失败: ${e.message}")
            }
        }
    }
    
    /**
     * 创建检测记录
     * @param inspectionReportId 报告ID
     * @param weldLocationIds 焊口ID列表
     * @param testDate 检测日期
     * @param testMethod 检测方法
     * @param testMethods 检测方法列表
     * @param result 检测结果
     * @param description 描述
     */
    fun createTestRecords(
        inspectionReportId: Int,
        weldLocationIds: List<Int>,
        testDate: String,
        testMethod: String? = null,
        testMethods: List<String>? = null,
        result: String? = null,
        description: String? = null
    ) {
        viewModelScope.launch {
            _createRecordsState.value = CreateRecordsState.Loading
            try {
                // Arguments are passed by position, so their order must match the request class's
                // constructor. testMethod and testMethods are both forwarded as given, and either
                // may be null.
                val request = CreateNondestructiveTestRecordsRequest(
                    inspectionReportId,
                    weldLocationIds,
                    testDate,
                    testMethod,
                    testMethods,
                    result,
                    description
                )
                val response = apiService.createNondestructiveTestRecords(request)
                if (response.isSuccessful && response.body() != null) {
                    val apiResult = response.body()!!
                    if (apiResult.success) {
                        // Missing records become an empty list, so Success can carry zero records
                        // when the server reports success.
                        val records = apiResult.records ?: emptyList()
                        _createRecordsState.value = CreateRecordsState.Success(records)
                    } else {
                        _createRecordsState.value = CreateRecordsState.Error(
                            apiResult.message ?: "创建检验记录失败"
                        )
                    }
                } else {
                    _createRecordsState.value = CreateRecordsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createRecordsState.value = CreateRecordsState.Error("创建检验记录失败: ${e.message}")
            }
        }
    }
    
    /**
     * 清除设备搜索状态
     */
    fun resetEquipmentSearchState() {
        // Reset writes the value at once on the calling thread. A request that was already
        // launched is not cancelled, though, and can later overwrite Idle with its own result.
        _equipmentSearchState.value = EquipmentSearchState.Idle
    }
    
    /**
     * 清除焊口列表状态
     */
    fun resetWeldLocationsState() {
        _weldLocationsState.value = NDTWeldLocationsState.Idle
    }
    
    /**
     * 清除焊口历史状态
     */
    fun resetWeldLocationHistoryState() {
        _weldLocationHistoryState.value = WeldLocationHistoryState.Idle
    }
    
    /**
     * 清除创建记录状态
     */
    fun resetCreateRecordsState() {
        _createRecordsState.value = CreateRecordsState.Idle
    }
}
