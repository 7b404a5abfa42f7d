/*
 * Holds the state behind an inspection report screen and drives it through ApiService calls. Each
 * public operation launches a coroutine in viewModelScope, sets its own flow to Loading, calls the
 * API, and then ends in Success or Error. Create and update turn their arguments into multipart
 * text parts, plus an optional file part. Fetching and setting the active report share one flow,
 * so the call that finishes last decides its value. The reset methods set a flow back to Idle once
 * its result has been handled.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.InspectionReportItem
import com.raldetro.api.SetActiveInspectionReportRequest
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each MutableStateFlow is private and exposed read-only through asStateFlow, so only this class
 * writes state; collectors get the current value at once and every later change.
 */
class InspectionReportViewModel(private val apiService: ApiService) : ViewModel() {
    
    // 检验报告列表状态
    private val _reportsState = MutableStateFlow<InspectionReportsState>(InspectionReportsState.Idle)
    val reportsState: StateFlow<InspectionReportsState> = _reportsState.asStateFlow()
    
    // 创建检验报告状态
    private val _createReportState = MutableStateFlow<CreateInspectionReportState>(CreateInspectionReportState.Idle)
    val createReportState: StateFlow<CreateInspectionReportState> = _createReportState.asStateFlow()
    
    // 更新检验报告状态
    private val _updateReportState = MutableStateFlow<UpdateInspectionReportState>(UpdateInspectionReportState.Idle)
    val updateReportState: StateFlow<UpdateInspectionReportState> = _updateReportState.asStateFlow()
    
    // 删除检验报告状态
    private val _deleteReportState = MutableStateFlow<DeleteInspectionReportState>(DeleteInspectionReportState.Idle)
    val deleteReportState: StateFlow<DeleteInspectionReportState> = _deleteReportState.asStateFlow()
    
    // 激活报告状态
    private val _activeReportState = MutableStateFlow<ActiveReportState>(ActiveReportState.Idle)
    /**
     * Both getActiveReport and setActiveReport write here: a Loading from one replaces the other's
     * result, and if both run at once the later response wins.
     */
    val activeReportState: StateFlow<ActiveReportState> = _activeReportState.asStateFlow()
    
    // 获取检验报告列表
    fun getInspectionReports(
        unitId: Int? = null,
        equipmentId: Int? = null,
        status: String? = null
    ) {
        // A new coroutine starts on every call and earlier ones are not cancelled, so overlapping
        // calls (say, two filter changes) can finish out of order, and the last to finish sets the
        // list.
        viewModelScope.launch {
            // Replacing any earlier Success here means collectors lose the old list while the
            // request runs.
            _reportsState.value = InspectionReportsState.Loading
            
            try {
                // Null filters are forwarded unchanged as null arguments.
                val response = apiService.getInspectionReports(
                    unitId = unitId,
                    equipmentId = equipmentId,
                    status = status
                )
                
                // There are three outcomes: a 2xx response with a body goes on to the body's
                // success flag; a non-2xx response or an empty body gives a generic network error
                // and ignores any server text; an exception thrown by the call or by parsing goes
                // to the catch.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    val reports = body.reports
                    // A success flag with a null reports list is treated as a failure, so Success
                    // always holds a non-null list; an empty list still counts as Success.
                    if (body.success && reports != null) {
                        _reportsState.value = InspectionReportsState.Success(reports)
                    } else {
                        // The server's message is preferred, and the fixed text is used only when
                        // it sent none.
                        val errorMessage = body.message ?: "获取检验报告列表失败"
                        _reportsState.value = InspectionReportsState.Error(errorMessage)
                    }
                } else {
                    _reportsState.value = InspectionReportsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // The exception text is appended to the prefix; an exception with no message makes
                // the text end in null.
                _reportsState.value = InspectionReportsState.Error("获取检验报告列表失败: ${e.message}")
            }
        }
    }
    
    // 创建检验报告
    fun createInspectionReport(
        title: String,
        reportNumber: String? = null,
        reportTypeId: Int? = null,
        inspectionDate: String? = null,
        description: String? = null,
        status: String = "draft",
        unitId: Int? = null,
        equipmentId: Int? = null,
        serviceCompanyId: Int? = null,
        attachmentFile: File? = null
    ) {
        viewModelScope.launch {
            _createReportState.value = CreateInspectionReportState.Loading
            
            try {
                // 将参数转换为RequestBody
                val titleBody = title.toRequestBody(
                    "text/plain".toMediaTypeOrNull()
                )
                // Optional fields stay null rather than becoming empty parts, and are passed to
                // the API as null; title and status are always built, with status defaulting to
                // draft.
                val reportNumberBody = reportNumber?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                // Integer ids are sent as decimal text, so reportTypeId 7 becomes the text part
                // "7".
                val reportTypeIdBody = reportTypeId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val inspectionDateBody = inspectionDate?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val descriptionBody = description?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val statusBody = status.toRequestBody(
                    "text/plain".toMediaTypeOrNull()
                )
                val unitIdBody = unitId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val equipmentIdBody = equipmentId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val serviceCompanyIdBody = serviceCompanyId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                
                // 处理附件文件
                var attachmentPart: MultipartBody.Part? = null
                // A file that does not exist is dropped without error, and the report is still
                // created with no attachment. An existing file is sent under the part name
                // attachment, with its own name as the filename and a generic binary type.
                attachmentFile?.let { file ->
                    if (file.exists()) {
                        // asRequestBody reads the file when the request is written, not here, so
                        // the file must still exist until the upload runs.
                        val requestFile = file.asRequestBody(
                            "application/octet-stream".toMediaTypeOrNull()
                        )
                        attachmentPart = MultipartBody.Part.createFormData(
                            "attachment", file.name, requestFile
                        )
                    }
                }
                
                // reportTypeId goes to the parameter named reportType.
                val response = apiService.createInspectionReport(
                    title = titleBody,
                    reportNumber = reportNumberBody,
                    reportType = reportTypeIdBody,
                    inspectionDate = inspectionDateBody,
                    description = descriptionBody,
                    status = statusBody,
                    unitId = unitIdBody,
                    equipmentId = equipmentIdBody,
                    serviceCompanyId = serviceCompanyIdBody,
                    attachment = attachmentPart
                )
                
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        // If the server reports success but sends no data, the !! throws, and the
                        // catch turns this into an Error instead of a Success.
                        _createReportState.value = CreateInspectionReportState.Success(body.data!!)
                    } else {
                        val errorMessage = body.message ?: "创建检验报告失败"
                        _createReportState.value = CreateInspectionReportState.Error(errorMessage)
                    }
                } else {
                    _createReportState.value = CreateInspectionReportState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createReportState.value = CreateInspectionReportState.Error("创建检验报告失败: ${e.message}")
            }
        }
    }
    
    // 更新检验报告
    fun updateInspectionReport(
        reportId: Int,
        title: String? = null,
        reportNumber: String? = null,
        reportTypeId: Int? = null,
        inspectionDate: String? = null,
        description: String? = null,
        status: String? = null,
        unitId: Int? = null,
        equipmentId: Int? = null,
        serviceCompanyId: Int? = null,
        attachmentFile: File? = null
    ) {
        // Unlike create, every field here, title and status included, is nullable, so only the
        // fields given become parts; reportId picks the record to change.
        viewModelScope.launch {
            _updateReportState.value = UpdateInspectionReportState.Loading
            
            try {
                // 将参数转换为RequestBody
                val titleBody = title?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val reportNumberBody = reportNumber?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val reportTypeIdBody = reportTypeId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val inspectionDateBody = inspectionDate?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val descriptionBody = description?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                // status has no default here, so leaving it null keeps it out of the request.
                val statusBody = status?.let {
                    it.toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val unitIdBody = unitId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val equipmentIdBody = equipmentId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                val serviceCompanyIdBody = serviceCompanyId?.let {
                    it.toString().toRequestBody(
                        "text/plain".toMediaTypeOrNull()
                    )
                }
                
                // 处理附件文件
                var attachmentPart: MultipartBody.Part? = null
                // The same rule as create applies: a missing file is skipped and the update goes
                // ahead without it.
                attachmentFile?.let { file ->
                    if (file.exists()) {
                        val requestFile = file.asRequestBody(
                            "application/octet-stream".toMediaTypeOrNull()
                        )
                        attachmentPart = MultipartBody.Part.createFormData(
                            "attachment", file.name, requestFile
                        )
                    }
                }
                
                val response = apiService.updateInspectionReport(
                    reportId = reportId,
                    title = titleBody,
                    reportNumber = reportNumberBody,
                    reportType = reportTypeIdBody,
                    inspectionDate = inspectionDateBody,
                    description = descriptionBody,
                    status = statusBody,
                    unitId = unitIdBody,
                    equipmentId = equipmentIdBody,
                    serviceCompanyId = serviceCompanyIdBody,
                    attachment = attachmentPart
                )
                
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        // As in create, a success with null data throws at the !! and ends in the
                        // catch's Error.
                        _updateReportState.value = UpdateInspectionReportState.Success(body.data!!)
                    } else {
                        val errorMessage = body.message ?: "更新检验报告失败"
                        _updateReportState.value = UpdateInspectionReportState.Error(errorMessage)
                    }
                } else {
                    _updateReportState.value = UpdateInspectionReportState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateReportState.value = UpdateInspectionReportState.Error("更新检验报告失败: ${e.message}")
            }
        }
    }
    
    // 删除检验报告
    fun deleteInspectionReport(reportId: Int) {
        // reportsState is not touched, so the deleted report stays in any loaded list until
        // getInspectionReports is called again.
        viewModelScope.launch {
            _deleteReportState.value = DeleteInspectionReportState.Loading
            
            try {
                val response = apiService.deleteInspectionReport(reportId)
                
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        // Success is a plain object carrying no data, so collectors only learn
                        // that the delete went through.
                        _deleteReportState.value = DeleteInspectionReportState.Success
                    } else {
                        val errorMessage = body.message ?: "删除检验报告失败"
                        _deleteReportState.value = DeleteInspectionReportState.Error(errorMessage)
                    }
                } else {
                    _deleteReportState.value = DeleteInspectionReportState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteReportState.value = DeleteInspectionReportState.Error("删除检验报告失败: ${e.message}")
            }
        }
    }
    
    // 重置创建报告状态
    fun resetCreateReportState() {
        // Returning to Idle lets a later collector see Idle instead of the last result again.
        _createReportState.value = CreateInspectionReportState.Idle
    }
    
    // 重置更新报告状态
    fun resetUpdateReportState() {
        _updateReportState.value = UpdateInspectionReportState.Idle
    }
    
    // 重置删除报告状态
    fun resetDeleteReportState() {
        _deleteReportState.value = DeleteInspectionReportState.Idle
    }
    
    // 重置激活报告状态
    fun resetActiveReportState() {
        // The same flow is shared with setActiveReport, so this also clears a set result.
        _activeReportState.value = ActiveReportState.Idle
    }
    
    // 获取当前激活的报告
    fun getActiveReport() {
        // The call returns at once; the result arrives only through activeReportState.
        viewModelScope.launch {
            _activeReportState.value = ActiveReportState.Loading
            
            try {
                val response = apiService.getActiveInspectionReport()
                
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Even on success body.report may be null, and Success(null) is the sign that
                    // no report is active.
                    if (body.success) {
                        _activeReportState.value = ActiveReportState.Success(body.report)
                    } else {
                        // 如果没有激活的报告，返回空数据而不是错误
                        _activeReportState.value = ActiveReportState.Success(null)
                    }
                } else {
                    // Only an HTTP failure or an empty body gives an Error here; a server-side
                    // failure becomes Success(null) in the branch below.
                    _activeReportState.value = ActiveReportState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _activeReportState.value = ActiveReportState.Error("获取激活报告失败: ${e.message}")
            }
        }
    }
    
    // 设置激活报告
    fun setActiveReport(reportId: Int) {
        // On success the state holds the report the server sends back, not one taken from
        // reportsState, and reportsState is not refreshed.
        viewModelScope.launch {
            _activeReportState.value = ActiveReportState.Loading
            
            try {
                // The id goes in a request object rather than a path or form field, unlike update
                // and delete.
                val request = SetActiveInspectionReportRequest(reportId)
                val response = apiService.setActiveInspectionReport(request)
                
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        _activeReportState.value = ActiveReportState.Success(body.report)
                    } else {
                        // Unlike getActiveReport, a failure flag from the server is an Error here,
                        // carrying the server's message or a fixed fallback.
                        val errorMessage = body.message ?: "设置激活报告失败"
                        _activeReportState.value = ActiveReportState.Error(errorMessage)
                    }
                } else {
                    _activeReportState.value = ActiveReportState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _activeReportState.value = ActiveReportState.Error("设置激活报告失败: ${e.message}")
            }
        }
    }
}

// 激活报告状态
sealed class ActiveReportState {
    /**
     * This is the value before any fetch or set, and again after resetActiveReportState.
     */
    object Idle : ActiveReportState()
    /**
     * Set at the start of both getActiveReport and setActiveReport, so a collector cannot tell
     * which of the two is running.
     */
    object Loading : ActiveReportState()
    /**
     * report is nullable because getActiveReport maps "no active report" to Success(null);
     * collectors must handle null as a valid success.
     */
    data class Success(val report: InspectionReportItem?) : ActiveReportState()
    /**
     * message is either the server's text, a fixed fallback, or a prefix followed by the
     * exception's message.
     */
    data class Error(val message: String) : ActiveReportState()
}
