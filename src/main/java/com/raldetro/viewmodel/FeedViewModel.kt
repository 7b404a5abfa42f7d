/*
 * Wraps the feed endpoints of ApiService and turns each call into observable UI state held in four
 * StateFlows: feed list, feed creation, feed detail and professional categories. Every public
 * method except the reset methods and uploadAttachment launches its own coroutine in
 * viewModelScope. Each result goes through the same two checks, HTTP success with a body and then
 * the response's own success flag, before it becomes a Success or an Error. The detail state is
 * shared: getFeedDetail, deleteFeed, createFeedReply and updateFeedProcessStatus all write it, so
 * the last one to finish decides what is shown. uploadAttachment suspends and returns a Result
 * instead of touching any state.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.CreateFeedReplyRequest
import com.raldetro.api.ForumAttachmentUploadItem
import com.raldetro.api.UpdateFeedProcessStatusRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class FeedViewModel(private val apiService: ApiService) : ViewModel() {
    
    /**
     * Written by getFeeds, which deleteFeed also calls after a successful delete; it is exposed
     * below only as a read-only StateFlow.
     */
    private val _feedsState = MutableStateFlow<FeedsState>(FeedsState.Idle)
    val feedsState: StateFlow<FeedsState> = _feedsState
    
    /**
     * Keeps its Success or Error until resetCreateFeedState puts it back to Idle.
     */
    private val _createFeedState = MutableStateFlow<CreateFeedState>(CreateFeedState.Idle)
    val createFeedState: StateFlow<CreateFeedState> = _createFeedState
    
    /**
     * Shared by the detail load, reply, delete and process-status paths, so an error from any of
     * them replaces the loaded feed.
     */
    private val _feedDetailState = MutableStateFlow<FeedDetailState>(FeedDetailState.Idle)
    val feedDetailState: StateFlow<FeedDetailState> = _feedDetailState
    
    private val _professionalCategoriesState = MutableStateFlow<ProfessionalCategoriesState>(ProfessionalCategoriesState.Idle)
    val professionalCategoriesState: StateFlow<ProfessionalCategoriesState> = _professionalCategoriesState
    
    /**
     * 获取动态列表
     */
    fun getFeeds(
        page: Int = 1,
        pageSize: Int = 20,
        professionalCategoryId: Int? = null,
        filterByMyProfession: Boolean = true
    ) {
        // Calls are not cancelled or queued, so overlapping loads race and whichever finishes last
        // sets the list state.
        viewModelScope.launch {
            _feedsState.value = FeedsState.Loading
            try {
                // The boolean filter goes out as the literal string "true" or "false", not as a
                // Boolean.
                val response = apiService.getFeeds(
                    page = page,
                    pageSize = pageSize,
                    professionalCategoryId = professionalCategoryId,
                    filterByMyProfession = if (filterByMyProfession) "true" else "false"
                )
                
                // An HTTP success with a null body goes to the status-code branch, for example
                // "网络请求失败: 200".
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.feeds != null) {
                        // Missing fields in the response are filled in: count 0, page 1, hasNext
                        // false, and pageSize falls back to the requested size. For example, a
                        // request for page 3 whose response omits page is reported as currentPage
                        // 1.
                        _feedsState.value = FeedsState.Success(
                            feeds = apiResponse.feeds,
                            count = apiResponse.count ?: 0,
                            currentPage = apiResponse.page ?: 1,
                            pageSize = apiResponse.pageSize ?: pageSize,
                            hasNext = apiResponse.hasNext ?: false
                        )
                    } else {
                        _feedsState.value = FeedsState.Error(apiResponse.message ?: "获取动态列表失败")
                    }
                } else {
                    _feedsState.value = FeedsState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                // An exception with no message falls back to the same fixed text that the else
                // branch uses.
                _feedsState.value = FeedsState.Error(e.message ?: "获取动态列表失败")
            }
        }
    }
    
    /**
     * 创建动态（支持附件）
     */
    fun createFeed(
        content: String,
        professionalCategoryId: Int? = null,
        status: String = "published",
        attachmentFiles: List<java.io.File>? = null
    ) {
        viewModelScope.launch {
            _createFeedState.value = CreateFeedState.Loading
            try {
                // Each text field is sent as its own text/plain part. The category part is null
                // when no category is given, rather than an empty string.
                val contentBody = content.toRequestBody("text/plain".toMediaTypeOrNull())
                val categoryIdBody = professionalCategoryId?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull())
                val statusBody = status.toRequestBody("text/plain".toMediaTypeOrNull())
                
                // 准备附件文件列表
                val attachments = mutableListOf<MultipartBody.Part>()
                // Files that do not exist are skipped without any error. Every other file becomes
                // an "attachments" part typed application/octet-stream, whatever its real type.
                attachmentFiles?.forEach { file ->
                    if (file.exists()) {
                        val requestBody = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                        attachments.add(
                            MultipartBody.Part.createFormData("attachments", file.name, requestBody)
                        )
                    }
                }
                
                // An empty attachment list is passed as null, so a post without files sends no
                // attachment parts.
                val response = apiService.createFeed(
                    content = contentBody,
                    professionalCategoryId = categoryIdBody,
                    status = statusBody,
                    attachments = if (attachments.isNotEmpty()) attachments else null
                )
                
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.feed != null) {
                        // The created feed is kept in the state so the UI can use the result of
                        // the call.
                        _createFeedState.value = CreateFeedState.Success(apiResponse.feed)
                    } else {
                        _createFeedState.value = CreateFeedState.Error(apiResponse.message ?: "发布动态失败")
                    }
                } else {
                    _createFeedState.value = CreateFeedState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                _createFeedState.value = CreateFeedState.Error(e.message ?: "发布动态失败")
            }
        }
    }
    
    /**
     * 获取动态详情
     */
    fun getFeedDetail(feedId: Int) {
        viewModelScope.launch {
            _feedDetailState.value = FeedDetailState.Loading
            try {
                // Sets Loading before the call, so a reload triggered after a reply briefly
                // replaces the shown feed with Loading.
                val response = apiService.getFeedDetail(feedId)
                
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.feed != null) {
                        _feedDetailState.value = FeedDetailState.Success(apiResponse.feed)
                    } else {
                        _feedDetailState.value = FeedDetailState.Error(apiResponse.message ?: "获取动态详情失败")
                    }
                } else {
                    _feedDetailState.value = FeedDetailState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                _feedDetailState.value = FeedDetailState.Error(e.message ?: "获取动态详情失败")
            }
        }
    }
    
    /**
     * 删除动态
     */
    fun deleteFeed(feedId: Int) {
        // No Loading state is set. Only a success-flagged response triggers a list reload; a thrown
        // failure shows as a detail Error.
        viewModelScope.launch {
            try {
                val response = apiService.deleteFeed(feedId)
                
                // A non-2xx response, a null body or a false success flag leaves every state
                // unchanged, so the UI gets no signal in those cases.
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    // The reload uses getFeeds' defaults: page 1, size 20, no category, and
                    // filterByMyProfession true. Any filter used before is therefore not kept.
                    if (apiResponse.success) {
                        // 刷新动态列表
                        getFeeds()
                    }
                }
            } catch (e: Exception) {
                // The failure goes to the detail state, not the list state.
                _feedDetailState.value = FeedDetailState.Error("删除动态失败: ${e.message}")
            }
        }
    }
    
    /**
     * 获取专业类别列表
     */
    fun getProfessionalCategories() {
        viewModelScope.launch {
            _professionalCategoriesState.value = ProfessionalCategoriesState.Loading
            try {
                val response = apiService.getProfessionalCategories()
                
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.categories != null) {
                        _professionalCategoriesState.value = ProfessionalCategoriesState.Success(apiResponse.categories)
                    } else {
                        _professionalCategoriesState.value = ProfessionalCategoriesState.Error(apiResponse.message ?: "获取专业类别失败")
                    }
                } else {
                    // Unlike the other methods, this message leaves out the HTTP status code.
                    _professionalCategoriesState.value = ProfessionalCategoriesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _professionalCategoriesState.value = ProfessionalCategoriesState.Error(e.message ?: "获取专业类别失败")
            }
        }
    }
    
    /**
     * 创建回复
     */
    fun createFeedReply(feedId: Int, content: String) {
        viewModelScope.launch {
            try {
                val request = CreateFeedReplyRequest(content = content)
                val response = apiService.createFeedReply(feedId, request)
                
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    // After a successful reply the detail is fetched again, so the reply shows up
                    // only once that second request finishes.
                    if (apiResponse.success) {
                        // 刷新动态详情
                        getFeedDetail(feedId)
                    } else {
                        // A rejected reply replaces the loaded feed detail with an Error state.
                        _feedDetailState.value = FeedDetailState.Error(apiResponse.message ?: "回复失败")
                    }
                } else {
                    _feedDetailState.value = FeedDetailState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                // 回复失败：详情页显示错误，重试会重新加载详情
                _feedDetailState.value = FeedDetailState.Error("回复失败: ${e.message}")
            }
        }
    }
    
    /**
     * 更新动态处理状态
     */
    fun updateFeedProcessStatus(feedId: Int, processStatus: String) {
        // On success the returned feed replaces the detail state directly, without reloading. A
        // thrown failure shows as a detail Error.
        viewModelScope.launch {
            try {
                val request = UpdateFeedProcessStatusRequest(processStatus = processStatus)
                val response = apiService.updateFeedProcessStatus(feedId, request)
                
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    // A response that fails either check is ignored, so the previously shown feed
                    // stays on screen.
                    if (apiResponse.success && apiResponse.feed != null) {
                        _feedDetailState.value = FeedDetailState.Success(apiResponse.feed)
                    }
                }
            } catch (e: Exception) {
                _feedDetailState.value = FeedDetailState.Error("更新处理状态失败: ${e.message}")
            }
        }
    }
    
    /**
     * 重置创建动态状态
     */
    fun resetCreateFeedState() {
        // Call this after handling a Success or Error, so that the stale result is not handled
        // again when the UI next observes the state.
        _createFeedState.value = CreateFeedState.Idle
    }
    
    /**
     * 重置详情状态
     */
    fun resetFeedDetailState() {
        // Sets Idle directly; this does not cancel a detail load that is still in flight, which
        // can overwrite it later.
        _feedDetailState.value = FeedDetailState.Idle
    }
    
    /**
     * 上传单个附件文件
     * 返回上传成功的附件信息
     */
    suspend fun uploadAttachment(file: java.io.File): Result<ForumAttachmentUploadItem> {
        // Runs in the caller's coroutine, with no state changes. Every failure comes back as
        // Result.failure, including a thrown exception, a non-2xx code and a false success flag.
        return try {
            val requestBody = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            // Uses the single part name "file", unlike createFeed, which names each file part
            // "attachments".
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
            
            val response = apiService.uploadForumAttachment(filePart)
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                // A success without an attachment object counts as a failure and carries the
                // server message or the fallback text.
                if (apiResponse.success && apiResponse.attachment != null) {
                    Result.success(apiResponse.attachment)
                } else {
                    Result.failure(Exception(apiResponse.message ?: "附件上传失败"))
                }
            } else {
                Result.failure(Exception("网络请求失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
