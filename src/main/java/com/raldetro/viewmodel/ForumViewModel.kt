/*
 * Runs the forum's network calls and publishes each outcome as Idle, Loading, Success or Error on
 * a StateFlow that observers read. Each public method except uploadAttachment launches a coroutine
 * in viewModelScope, calls one ApiService endpoint and writes the result to its flow. getPosts and
 * loadMorePosts share postsState; detail, replies, post creation and reply creation each have
 * their own flow. A result counts as Success only when the HTTP response is successful, the body
 * is present, its success flag is true and the expected payload is non-null; anything else becomes
 * Error. The reset methods put the create and detail flows back to Idle, while uploadAttachment
 * suspends and returns a Result without touching any flow.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiService
import com.raldetro.api.ForumAttachmentUploadItem
import com.raldetro.api.ForumPostItem

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ForumViewModel(private val apiService: ApiService) : ViewModel() {
    
    /**
     * Only this class writes the backing flow; postsState exposes it read-only, and both getPosts
     * and loadMorePosts write to it.
     */
    private val _postsState = MutableStateFlow<ForumPostsState>(ForumPostsState.Idle)
    val postsState: StateFlow<ForumPostsState> = _postsState.asStateFlow()
    
    /**
     * Holds the last loaded post until resetPostDetailState sets it back to Idle.
     */
    private val _postDetailState = MutableStateFlow<ForumPostDetailState>(ForumPostDetailState.Idle)
    val postDetailState: StateFlow<ForumPostDetailState> = _postDetailState.asStateFlow()
    
    private val _createPostState = MutableStateFlow<CreateForumPostState>(CreateForumPostState.Idle)
    val createPostState: StateFlow<CreateForumPostState> = _createPostState.asStateFlow()
    
    private val _repliesState = MutableStateFlow<ForumRepliesState>(ForumRepliesState.Idle)
    val repliesState: StateFlow<ForumRepliesState> = _repliesState.asStateFlow()
    
    private val _createReplyState = MutableStateFlow<CreateForumReplyState>(CreateForumReplyState.Idle)
    val createReplyState: StateFlow<CreateForumReplyState> = _createReplyState.asStateFlow()
    
    // 获取帖子列表
    fun getPosts(search: String? = null, status: String? = null, page: Int = 1, pageSize: Int = 20) {
        // The defaults fetch page 1 with 20 posts and no search or status filter. Each call
        // replaces the whole list rather than appending to it.
        viewModelScope.launch {
            // Loading replaces any earlier Success, so observers stop seeing the old list while
            // this request runs.
            _postsState.value = ForumPostsState.Loading
            try {
                val response = apiService.getForumPosts(search, status, page, pageSize)
                // Both checks are needed: a successful status can still carry a null body, and the
                // !! on the next line depends on this test.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // A successful reply whose success flag is false or whose posts list is
                    // missing still counts as a failure. It shows the server's message when one is
                    // present.
                    if (body.success && body.posts != null) {
                        _postsState.value = ForumPostsState.Success(
                            posts = body.posts,
                            hasNext = body.hasNext ?: false
                        )
                    } else {
                        _postsState.value = ForumPostsState.Error(body.message ?: "获取帖子列表失败")
                    }
                } else {
                    // This covers a non-successful status or an empty body. The error body is not
                    // read, so the message is always this fixed text.
                    _postsState.value = ForumPostsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Exceptions thrown while sending the request or reading the reply end up here and
                // are not rethrown.
                _postsState.value = ForumPostsState.Error("获取帖子列表失败: ${e.message}")
            }
        }
    }
    
    // 加载更多帖子
    fun loadMorePosts(currentPosts: List<ForumPostItem>, search: String? = null, status: String? = null, page: Int, pageSize: Int = 20) {
        // Unlike getPosts, this method sets no Loading state, so the current Success list stays
        // visible while the next page loads. The caller supplies the posts it already shows and
        // the page number to fetch.
        viewModelScope.launch {
            try {
                val response = apiService.getForumPosts(search, status, page, pageSize)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success && body.posts != null) {
                        // For example, 20 current posts plus a page of 20 new ones gives a Success
                        // with 40 posts, old ones first. Duplicates are not removed.
                        val allPosts = currentPosts + body.posts
                        _postsState.value = ForumPostsState.Success(
                            posts = allPosts,
                            hasNext = body.hasNext ?: false
                        )
                    } else {
                        // On failure the whole Success state is replaced by Error, so postsState
                        // no longer holds the posts that were passed in.
                        _postsState.value = ForumPostsState.Error(body.message ?: "加载更多失败")
                    }
                } else {
                    _postsState.value = ForumPostsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _postsState.value = ForumPostsState.Error("加载更多失败: ${e.message}")
            }
        }
    }
    
    // 获取帖子详情
    fun getPostDetail(postId: Int) {
        viewModelScope.launch {
            // Loading is set before the request, so a post shown earlier is cleared from this flow
            // while the next one loads.
            _postDetailState.value = ForumPostDetailState.Loading
            try {
                val response = apiService.getForumPost(postId)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success && body.post != null) {
                        _postDetailState.value = ForumPostDetailState.Success(body.post)
                    } else {
                        _postDetailState.value = ForumPostDetailState.Error(body.message ?: "获取帖子详情失败")
                    }
                } else {
                    _postDetailState.value = ForumPostDetailState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _postDetailState.value = ForumPostDetailState.Error("获取帖子详情失败: ${e.message}")
            }
        }
    }
    
    // 创建帖子（支持附件）
    fun createPost(title: String, content: String, status: String = "published", attachmentFiles: List<File>? = null) {
        viewModelScope.launch {
            _createPostState.value = CreateForumPostState.Loading
            try {
                // 创建RequestBody
                val titleBody = title.toRequestBody("text/plain".toMediaTypeOrNull())
                val contentBody = content.toRequestBody("text/plain".toMediaTypeOrNull())
                val statusBody = status.toRequestBody("text/plain".toMediaTypeOrNull())
                
                // 创建附件Part列表
                val attachmentParts = mutableListOf<MultipartBody.Part>()
                // Files that do not exist at call time are skipped without an error. Each
                // remaining file becomes one part under the shared field name attachments, with
                // its own file name and a generic binary media type.
                attachmentFiles?.forEach { file ->
                    if (file.exists()) {
                        // OkHttp reads the file's bytes when the request is written, not here. A
                        // file that changes or disappears after this check can still make the call
                        // fail, and that failure reaches the catch below.
                        val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                        val attachmentPart = MultipartBody.Part.createFormData(
                            "attachments",
                            file.name,
                            requestFile
                        )
                        attachmentParts.add(attachmentPart)
                    }
                }
                
                // The title, content and status go as separate text/plain parts. An empty
                // attachment list is turned into null, so ApiService gets null whenever no file
                // was kept, including when every given file was missing.
                val response = apiService.createForumPost(
                    title = titleBody,
                    content = contentBody,
                    status = statusBody,
                    attachments = if (attachmentParts.isNotEmpty()) attachmentParts else null
                )
                
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success && body.post != null) {
                        // The flow stays in Success until resetCreatePostState is called. The next
                        // createPost call moves it to Loading first.
                        _createPostState.value = CreateForumPostState.Success(body.post)
                    } else {
                        _createPostState.value = CreateForumPostState.Error(body.message ?: "创建帖子失败")
                    }
                } else {
                    _createPostState.value = CreateForumPostState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createPostState.value = CreateForumPostState.Error("创建帖子失败: ${e.message}")
            }
        }
    }
    
    // 获取回复列表
    fun getReplies(postId: Int) {
        // Fetches every reply for the post in one request, since no page arguments are passed.
        // Loading clears the previous list first.
        viewModelScope.launch {
            _repliesState.value = ForumRepliesState.Loading
            try {
                val response = apiService.getForumReplies(postId)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success && body.replies != null) {
                        _repliesState.value = ForumRepliesState.Success(body.replies)
                    } else {
                        _repliesState.value = ForumRepliesState.Error(body.message ?: "获取回复列表失败")
                    }
                } else {
                    _repliesState.value = ForumRepliesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _repliesState.value = ForumRepliesState.Error("获取回复列表失败: ${e.message}")
            }
        }
    }
    
    // 创建回复（支持附件）
    fun createReply(postId: Int, content: String, attachmentFiles: List<File>? = null) {
        // Follows the same steps as createPost, but sends only a content text part. The postId is
        // passed as a plain Int, not as a multipart body.
        viewModelScope.launch {
            _createReplyState.value = CreateForumReplyState.Loading
            try {
                // 创建content RequestBody
                val contentBody = content.toRequestBody("text/plain".toMediaTypeOrNull())
                
                // 创建附件Part列表
                val attachmentParts = mutableListOf<MultipartBody.Part>()
                // Missing files are skipped here too, and the remaining ones share the attachments
                // field name.
                attachmentFiles?.forEach { file ->
                    if (file.exists()) {
                        val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                        val attachmentPart = MultipartBody.Part.createFormData(
                            "attachments",
                            file.name,
                            requestFile
                        )
                        attachmentParts.add(attachmentPart)
                    }
                }
                
                val response = apiService.createForumReply(
                    postId = postId,
                    content = contentBody,
                    attachments = if (attachmentParts.isNotEmpty()) attachmentParts else null
                )
                
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success && body.reply != null) {
                        // A Success holds only the new reply. repliesState is not updated, so the
                        // list changes only when getReplies is called again.
                        _createReplyState.value = CreateForumReplyState.Success(body.reply)
                    } else {
                        _createReplyState.value = CreateForumReplyState.Error(body.message ?: "创建回复失败")
                    }
                } else {
                    _createReplyState.value = CreateForumReplyState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createReplyState.value = CreateForumReplyState.Error("创建回复失败: ${e.message}")
            }
        }
    }
    
    // 重置创建帖子状态
    fun resetCreatePostState() {
        // Sets Idle so collectors no longer see the last create result.
        _createPostState.value = CreateForumPostState.Idle
    }
    
    // 重置创建回复状态
    fun resetCreateReplyState() {
        _createReplyState.value = CreateForumReplyState.Idle
    }
    
    // 重置帖子详情状态
    fun resetPostDetailState() {
        _postDetailState.value = ForumPostDetailState.Idle
    }
    
    // 上传附件
    suspend fun uploadAttachment(file: File): Result<ForumAttachmentUploadItem> {
        // Runs in the caller's coroutine, not viewModelScope, and publishes to no flow. Failures
        // come back only through the returned Result.
        return try {
            val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            // Sends a single part named file, not the attachments field used by the create calls.
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)
            
            val response = apiService.uploadForumAttachment(filePart)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.success && body.attachment != null) {
                    Result.success(body.attachment)
                } else {
                    Result.failure(Exception(body.message ?: "上传附件失败"))
                }
            } else {
                Result.failure(Exception("网络请求失败"))
            }
        } catch (e: Exception) {
            // The caught exception is returned as it is, so the caller sees its original type and
            // message. Only server-reported failures are wrapped in a new Exception.
            Result.failure(e)
        }
    }
}
