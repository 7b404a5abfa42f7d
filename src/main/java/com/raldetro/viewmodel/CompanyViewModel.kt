/*
 * Runs company search, company creation, join requests and the current-company lookup through
 * ApiService, and publishes each outcome on its own StateFlow. Each operation launches a coroutine
 * in viewModelScope, sets Loading, and then ends in Success or Error after checking the HTTP
 * result, the body's success flag and any thrown exception. The four flows share no state, so
 * screens can observe them separately. The functions return nothing, so callers read results only
 * from the flows. The reset functions return the search, create and join flows to Idle.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiService
import com.raldetro.api.CreateCompanyRequest
import com.raldetro.api.JoinCompanyRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CompanyViewModel(private val apiService: ApiService) : ViewModel() {
    
    /**
     * The private mutable flow is written only inside this class, and the public read-only view is
     * what the UI collects. It starts at Idle so that collectors get a value before any call.
     */
    private val _searchState = MutableStateFlow<CompanySearchState>(CompanySearchState.Idle)
    val searchState: StateFlow<CompanySearchState> = _searchState.asStateFlow()
    
    private val _createState = MutableStateFlow<CreateCompanyState>(CreateCompanyState.Idle)
    val createState: StateFlow<CreateCompanyState> = _createState.asStateFlow()
    
    private val _joinState = MutableStateFlow<JoinCompanyState>(JoinCompanyState.Idle)
    val joinState: StateFlow<JoinCompanyState> = _joinState.asStateFlow()
    
    private val _myCompanyState = MutableStateFlow<MyCompanyState>(MyCompanyState.Idle)
    val myCompanyState: StateFlow<MyCompanyState> = _myCompanyState.asStateFlow()
    
    // 搜索企业
    fun searchCompanies(keyword: String) {
        // Returns at once. The coroutine is cancelled when the ViewModel is cleared, and nothing
        // cancels an earlier launch, so overlapping searches set the value in the order they
        // finish.
        viewModelScope.launch {
            _searchState.value = CompanySearchState.Loading
            
            try {
                val response = apiService.searchCompanies(keyword)
                // A failed status or an empty body leads straight to the generic network error.
                // The body's own success flag is read only after this check passes.
                if (response.isSuccessful && response.body() != null) {
                    val searchResponse = response.body()!!
                    if (searchResponse.success) {
                        // A null companies list becomes an empty list. For example, success=true
                        // with companies=null shows zero results, not an error.
                        _searchState.value = CompanySearchState.Success(searchResponse.companies ?: emptyList())
                    } else {
                        // The server's message is used when present, and the fixed text is used
                        // only when it is null.
                        _searchState.value = CompanySearchState.Error(searchResponse.message ?: "搜索失败")
                    }
                } else {
                    _searchState.value = CompanySearchState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Any exception thrown by the call ends in Error, using its message or the
                // fallback text.
                _searchState.value = CompanySearchState.Error(e.message ?: "搜索失败")
            }
        }
    }
    
    // 创建企业
    fun createCompany(name: String, description: String, address: String, phone: String, email: String, website: String) {
        viewModelScope.launch {
            _createState.value = CreateCompanyState.Loading
            
            try {
                // The arguments are positional and all are Strings, so swapping two of them, such
                // as phone and email, still compiles but sends wrong data.
                val request = CreateCompanyRequest(name, description, address, phone, email, website)
                val response = apiService.createCompany(request)
                if (response.isSuccessful && response.body() != null) {
                    val createResponse = response.body()!!
                    if (createResponse.success) {
                        _createState.value = CreateCompanyState.Success(createResponse.company)
                    } else {
                        // Field-level errors from the body are passed on with the message. The
                        // other two failure branches pass null because they have no body errors.
                        _createState.value = CreateCompanyState.Error(createResponse.message ?: "创建失败", createResponse.errors)
                    }
                } else {
                    _createState.value = CreateCompanyState.Error("网络请求失败", null)
                }
            } catch (e: Exception) {
                _createState.value = CreateCompanyState.Error(e.message ?: "创建失败", null)
            }
        }
    }
    
    // 申请加入企业
    fun joinCompany(companyId: Int) {
        viewModelScope.launch {
            _joinState.value = JoinCompanyState.Loading
            
            try {
                val request = JoinCompanyRequest(companyId)
                val response = apiService.joinCompany(request)
                if (response.isSuccessful && response.body() != null) {
                    val joinResponse = response.body()!!
                    if (joinResponse.success) {
                        // Success carries no data here, so the UI learns only that the request was
                        // accepted.
                        _joinState.value = JoinCompanyState.Success
                    } else {
                        _joinState.value = JoinCompanyState.Error(joinResponse.message ?: "申请失败")
                    }
                } else {
                    _joinState.value = JoinCompanyState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _joinState.value = JoinCompanyState.Error(e.message ?: "申请失败")
            }
        }
    }
    
    // 获取当前企业信息
    fun getMyCompany() {
        viewModelScope.launch {
            _myCompanyState.value = MyCompanyState.Loading
            
            try {
                val response = apiService.getMyCompany()
                if (response.isSuccessful && response.body() != null) {
                    val myCompanyResponse = response.body()!!
                    if (myCompanyResponse.success) {
                        // The company and the role come from the same response and are stored
                        // together.
                        _myCompanyState.value = MyCompanyState.Success(myCompanyResponse.company, myCompanyResponse.role)
                    } else {
                        _myCompanyState.value = MyCompanyState.Error(myCompanyResponse.message ?: "获取失败")
                    }
                } else {
                    _myCompanyState.value = MyCompanyState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _myCompanyState.value = MyCompanyState.Error(e.message ?: "获取失败")
            }
        }
    }
    
    // 重置状态
    fun resetSearchState() {
        // A reset does not cancel a request that is still running. If one finishes later, it
        // overwrites this Idle value.
        _searchState.value = CompanySearchState.Idle
    }
    
    fun resetCreateState() {
        _createState.value = CreateCompanyState.Idle
    }
    
    fun resetJoinState() {
        _joinState.value = JoinCompanyState.Idle
    }
}
