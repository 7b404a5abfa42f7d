/*
 * Runs the service-company list, create, update, delete and company-search calls against
 * ApiService and publishes the progress of each call through its own StateFlow. Each operation
 * launches a coroutine in viewModelScope and sets its flow to Loading. It then ends in Success or
 * Error. A failed HTTP status or a missing body gives a fixed network message. A body whose
 * success flag is false gives the server message or a fallback. A thrown exception gives a
 * fallback plus the exception message. The five flows are separate, so no operation writes to
 * another's state, and the reset methods put four of them back to Idle.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiService
import com.raldetro.api.CreateServiceCompanyRequest
import com.raldetro.api.ServiceCompanyItem
import com.raldetro.api.UpdateServiceCompanyRequest

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ApiService comes in through the constructor. Each public flow is a read-only view of a private
 * mutable one, so only this class can change a state.
 */
class ServiceCompanyViewModel(private val apiService: ApiService) : ViewModel() {

    // 服务公司列表状态
    private val _serviceCompaniesState = MutableStateFlow<ServiceCompaniesState>(ServiceCompaniesState.Idle)
    /**
     * Starts at Idle. Collectors see Loading, then Success with the list or Error, after each
     * getServiceCompanies call.
     */
    val serviceCompaniesState: StateFlow<ServiceCompaniesState> = _serviceCompaniesState.asStateFlow()

    // 创建服务公司状态
    private val _createServiceCompanyState = MutableStateFlow<CreateServiceCompanyState>(CreateServiceCompanyState.Idle)
    val createServiceCompanyState: StateFlow<CreateServiceCompanyState> = _createServiceCompanyState.asStateFlow()

    // 更新服务公司状态
    private val _updateServiceCompanyState = MutableStateFlow<UpdateServiceCompanyState>(UpdateServiceCompanyState.Idle)
    val updateServiceCompanyState: StateFlow<UpdateServiceCompanyState> = _updateServiceCompanyState.asStateFlow()

    // 删除服务公司状态
    private val _deleteServiceCompanyState = MutableStateFlow<DeleteServiceCompanyState>(DeleteServiceCompanyState.Idle)
    val deleteServiceCompanyState: StateFlow<DeleteServiceCompanyState> = _deleteServiceCompanyState.asStateFlow()

    // 公司搜索状态
    private val _companySearchState = MutableStateFlow<ServiceCompanySearchState>(ServiceCompanySearchState.Idle)
    val companySearchState: StateFlow<ServiceCompanySearchState> = _companySearchState.asStateFlow()
    /**
     * Holds the most recent search coroutine. It is null until the first searchCompanies call, and
     * the cancel before each launch depends on it.
     */
    private var searchJob: Job? = null

    /**
     * 获取服务公司列表
     */
    fun getServiceCompanies() {
        // Repeated calls are not cancelled or merged. Each call launches its own request, and
        // every one of them writes to the same list state.
        viewModelScope.launch {
            _serviceCompaniesState.value = ServiceCompaniesState.Loading
            try {
                val response = apiService.getServiceCompanies()
                // Both a successful HTTP status and a non-null body are required here. The !! on
                // the next line depends on this check.
                if (response.isSuccessful && response.body() != null) {
                    val serviceCompaniesResponse = response.body()!!
                    // A true success flag with a null list is still treated as an Error, using the
                    // server message or the fallback text.
                    if (serviceCompaniesResponse.success && serviceCompaniesResponse.serviceCompanies != null) {
                        _serviceCompaniesState.value = ServiceCompaniesState.Success(serviceCompaniesResponse.serviceCompanies)
                    } else {
                        _serviceCompaniesState.value = ServiceCompaniesState.Error(serviceCompaniesResponse.message ?: "获取服务公司列表失败")
                    }
                } else {
                    _serviceCompaniesState.value = ServiceCompaniesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Any exception from the request ends up here. If the exception has no message,
                // the text ends with "null".
                _serviceCompaniesState.value = ServiceCompaniesState.Error("获取服务公司列表失败: ${e.message}")
            }
        }
    }

    /**
     * 创建服务公司
     */
    fun createServiceCompany(serviceCompanyName: String, description: String? = null) {
        viewModelScope.launch {
            _createServiceCompanyState.value = CreateServiceCompanyState.Loading
            try {
                val request = CreateServiceCompanyRequest(
                    serviceCompanyName = serviceCompanyName,
                    description = description
                )
                val response = apiService.createServiceCompany(request)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        // If data is null or of another type, this cast throws, and the catch
                        // below turns that into an Error whose text includes the exception
                        // message.
                        val serviceCompany = apiResponse.data as ServiceCompanyItem
                        _createServiceCompanyState.value = CreateServiceCompanyState.Success(serviceCompany)
                    } else {
                        _createServiceCompanyState.value = CreateServiceCompanyState.Error(apiResponse.message ?: "创建服务公司失败")
                    }
                } else {
                    _createServiceCompanyState.value = CreateServiceCompanyState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createServiceCompanyState.value = CreateServiceCompanyState.Error("创建服务公司失败: ${e.message}")
            }
        }
    }

    /**
     * 更新服务公司
     */
    fun updateServiceCompany(serviceCompanyId: Int, expiryDate: String? = null, description: String? = null) {
        viewModelScope.launch {
            _updateServiceCompanyState.value = UpdateServiceCompanyState.Loading
            try {
                // The id is passed as a separate argument to the call, not inside the request.
                // Only expiryDate and description go in the body, and either may be null.
                val request = UpdateServiceCompanyRequest(
                    expiryDate = expiryDate,
                    description = description
                )
                val response = apiService.updateServiceCompany(serviceCompanyId, request)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        val serviceCompany = apiResponse.data as ServiceCompanyItem
                        _updateServiceCompanyState.value = UpdateServiceCompanyState.Success(serviceCompany)
                    } else {
                        _updateServiceCompanyState.value = UpdateServiceCompanyState.Error(apiResponse.message ?: "更新服务公司失败")
                    }
                } else {
                    _updateServiceCompanyState.value = UpdateServiceCompanyState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateServiceCompanyState.value = UpdateServiceCompanyState.Error("更新服务公司失败: ${e.message}")
            }
        }
    }

    /**
     * 删除服务公司
     */
    fun deleteServiceCompany(serviceCompanyId: Int) {
        viewModelScope.launch {
            _deleteServiceCompanyState.value = DeleteServiceCompanyState.Loading
            try {
                val response = apiService.deleteServiceCompany(serviceCompanyId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        // The delete state carries no payload, and the list state is not changed
                        // here. The list only reflects the deletion after another
                        // getServiceCompanies call.
                        _deleteServiceCompanyState.value = DeleteServiceCompanyState.Success
                    } else {
                        _deleteServiceCompanyState.value = DeleteServiceCompanyState.Error(apiResponse.message ?: "删除服务公司失败")
                    }
                } else {
                    _deleteServiceCompanyState.value = DeleteServiceCompanyState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteServiceCompanyState.value = DeleteServiceCompanyState.Error("删除服务公司失败: ${e.message}")
            }
        }
    }

    /**
     * 搜索公司
     */
    fun searchCompanies(keyword: String) {
        // A new search cancels the one still in flight, so a late answer cannot replace newer results.
        searchJob?.cancel()
        // The new job is stored before it finishes, so the next searchCompanies call can cancel
        // it.
        searchJob = viewModelScope.launch {
            // An empty or whitespace-only keyword such as "  " makes no request. It publishes an
            // empty Success right away, which clears earlier results.
            if (keyword.isBlank()) {
                _companySearchState.value = ServiceCompanySearchState.Success(emptyList())
                return@launch
            }

            _companySearchState.value = ServiceCompanySearchState.Loading
            try {
                // The keyword is sent exactly as given, so " abc " goes out with its spaces.
                val response = apiService.searchCompaniesForService(keyword)
                if (response.isSuccessful && response.body() != null) {
                    val searchResponse = response.body()!!
                    // A true success flag with a null companies list is reported as an Error, not
                    // as an empty result.
                    if (searchResponse.success && searchResponse.companies != null) {
                        _companySearchState.value = ServiceCompanySearchState.Success(searchResponse.companies)
                    } else {
                        _companySearchState.value = ServiceCompanySearchState.Error(searchResponse.message ?: "搜索公司失败")
                    }
                } else {
                    _companySearchState.value = ServiceCompanySearchState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _companySearchState.value = ServiceCompanySearchState.Error("搜索公司失败: ${e.message}")
            }
        }
    }

    /**
     * 重置状态
     */
    fun resetCreateServiceCompanyState() {
        // Puts the create state back to Idle, so a Success or Error left over from an earlier call
        // is no longer the current value.
        _createServiceCompanyState.value = CreateServiceCompanyState.Idle
    }

    fun resetUpdateServiceCompanyState() {
        // Same as the create reset, applied to the update state. It has no effect on any request
        // that is still running.
        _updateServiceCompanyState.value = UpdateServiceCompanyState.Idle
    }

    fun resetDeleteServiceCompanyState() {
        // Same as the create reset, applied to the delete state. A running delete can still write
        // its result afterward.
        _deleteServiceCompanyState.value = DeleteServiceCompanyState.Idle
    }

    fun resetCompanySearchState() {
        // This does not cancel searchJob. A search still in flight can replace Idle with its
        // Loading, Success or Error state when it completes.
        _companySearchState.value = ServiceCompanySearchState.Idle
    }
}
