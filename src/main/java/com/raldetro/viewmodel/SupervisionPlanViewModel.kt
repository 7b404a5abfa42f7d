/*
 * Loads the supervision plan list and a unit's overdue components, and creates new plans, through
 * the injected API service. Each request's progress is published as Idle, Loading, Success or
 * Error in its own state flow. Every request runs in the view model's coroutine scope, so it is
 * cancelled when the view model is cleared. A successful creation also reloads the plan list. The
 * creation and overdue-component states keep their last outcome until their reset methods set them
 * back to Idle.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.CreateSupervisionPlanRequest
import com.raldetro.api.CreateSupervisionPlanResponse
import com.raldetro.api.OverdueComponentsResponse
import com.raldetro.api.SupervisionPlanItemRequest
import com.raldetro.api.SupervisionPlansResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 监督计划ViewModel
 */
class SupervisionPlanViewModel(
    private val apiService: ApiService
) : ViewModel() {

    /**
     * Only this class writes the mutable flow, while observers get the read-only view below; it
     * starts at Idle, so nothing is shown until getPlans runs.
     */
    private val _plansState = MutableStateFlow<SupervisionPlansState>(SupervisionPlansState.Idle)
    val plansState: StateFlow<SupervisionPlansState> = _plansState.asStateFlow()

    private val _overdueComponentsState = MutableStateFlow<OverdueComponentsState>(OverdueComponentsState.Idle)
    val overdueComponentsState: StateFlow<OverdueComponentsState> = _overdueComponentsState.asStateFlow()

    private val _createPlanState = MutableStateFlow<CreatePlanState>(CreatePlanState.Idle)
    val createPlanState: StateFlow<CreatePlanState> = _createPlanState.asStateFlow()

    /**
     * 获取所有监督计划
     */
    fun getPlans() {
        viewModelScope.launch {
            // Loading is set before the request so observers can show progress. A repeated call
            // sets Loading again and replaces any earlier Success or Error.
            _plansState.value = SupervisionPlansState.Loading
            try {
                val response = apiService.getSupervisionPlans()
                if (response.isSuccessful && response.body() != null) {
                    // The non-null assertion relies on the null check of the same body just above.
                    val body: SupervisionPlansResponse = response.body()!!
                    // A 2xx reply can still report failure through its own success flag or a
                    // missing list. The server's message is used when present, with a local
                    // default otherwise.
                    if (body.success && body.plans != null) {
                        _plansState.value = SupervisionPlansState.Success(body.plans)
                    } else {
                        _plansState.value = SupervisionPlansState.Error(body.message ?: "获取监督计划列表失败")
                    }
                } else {
                    _plansState.value = SupervisionPlansState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Any exception, such as a connection failure or a parse error, becomes an Error
                // state. When the exception has no message, the text ends in "null".
                _plansState.value = SupervisionPlansState.Error("获取监督计划列表失败: ${e.message}")
            }
        }
    }

    /**
     * 获取超过周期的部件
     */
    fun getOverdueComponents(unitId: Int) {
        viewModelScope.launch {
            _overdueComponentsState.value = OverdueComponentsState.Loading
            try {
                // The unit id is passed straight to the API with no local check; any Int is sent
                // as given.
                val response = apiService.getOverdueComponents(unitId)
                if (response.isSuccessful && response.body() != null) {
                    val body: OverdueComponentsResponse = response.body()!!
                    if (body.success && body.items != null) {
                        _overdueComponentsState.value = OverdueComponentsState.Success(body.items)
                    } else {
                        _overdueComponentsState.value = OverdueComponentsState.Error(body.message ?: "获取超过周期的部件失败")
                    }
                } else {
                    _overdueComponentsState.value = OverdueComponentsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _overdueComponentsState.value = OverdueComponentsState.Error("获取超过周期的部件失败: ${e.message}")
            }
        }
    }

    /**
     * 创建监督计划
     */
    fun createPlan(
        title: String,
        description: String? = null,
        planType: String = "custom",
        unitId: Int? = null,
        status: String = "draft",
        items: List<SupervisionPlanItemRequest>? = null
    ) {
        viewModelScope.launch {
            _createPlanState.value = CreatePlanState.Loading
            try {
                // The optional fields default to a custom draft plan with no unit or items. Note
                // that unitId is sent as the request's unit field.
                val request = CreateSupervisionPlanRequest(
                    title = title,
                    description = description,
                    planType = planType,
                    unit = unitId,
                    status = status,
                    items = items
                )
                val response = apiService.createSupervisionPlan(request)
                if (response.isSuccessful && response.body() != null) {
                    val body: CreateSupervisionPlanResponse = response.body()!!
                    if (body.success && body.plan != null) {
                        // Success is published before the refresh starts. The plan list then goes
                        // through its own Loading and result states, independently of this result.
                        _createPlanState.value = CreatePlanState.Success(body.plan)
                        // 刷新计划列表
                        getPlans()
                    } else {
                        _createPlanState.value = CreatePlanState.Error(body.message ?: "创建监督计划失败")
                    }
                } else {
                    _createPlanState.value = CreatePlanState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createPlanState.value = CreatePlanState.Error("创建监督计划失败: ${e.message}")
            }
        }
    }

    /**
     * StateFlow replays its current value to new collectors, so a Success or Error stays visible
     * to them until it is reset here.
     */
    fun resetCreatePlanState() {
        _createPlanState.value = CreatePlanState.Idle
    }

    fun resetOverdueComponentsState() {
        _overdueComponentsState.value = OverdueComponentsState.Idle
    }
}
