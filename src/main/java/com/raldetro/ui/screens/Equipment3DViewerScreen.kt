/*
 * Builds a Compose screen for one piece of equipment that collects photos from the camera or
 * gallery, uploads them through EquipmentViewModel, asks it to build a 3D model and then shows,
 * polls or deletes that model. The view model exposes five state flows, and each LaunchedEffect
 * turns one of them into the screen's remembered flags, progress message and progress fraction,
 * then resets that flow once it has handled a result. If no model exists on entry the screen
 * enters real-time mode, where each single uploaded photo asks for a model rebuild. The two
 * top-level functions copy picked content into cache files before handing those files to the view
 * model for upload.
 */
package com.raldetro.ui.screens

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.Create3DModelState
import com.raldetro.viewmodel.Current3DModelState
import com.raldetro.viewmodel.Delete3DModelState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.ModelProgressState
import com.raldetro.viewmodel.Upload3DPhotoState
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun Equipment3DViewerScreen(
    navController: NavController,
    equipmentId: Int,
    equipmentName: String
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory lambda runs only when no EquipmentViewModel exists yet for this owner, so the
    // remembered apiService is used just to build the first instance.
    val viewModel: EquipmentViewModel = viewModel {
        EquipmentViewModel(apiService)
    }
    
    // Each collected value triggers recomposition and restarts the LaunchedEffect keyed on it,
    // which is how view model results reach the local state below.
    val upload3DPhotoState by viewModel.upload3DPhotoState.collectAsState()
    val create3DModelState by viewModel.create3DModelState.collectAsState()
    val current3DModelState by viewModel.current3DModelState.collectAsState()
    val modelProgressState by viewModel.modelProgressState.collectAsState()
    val delete3DModelState by viewModel.delete3DModelState.collectAsState()
    
    // One shared progress dialog serves uploads, model creation, polling and deletion;
    // progressPercent is a 0..1 fraction read by both progress bars and shown as a whole percent.
    var showProgressDialog by remember { mutableStateOf(false) }
    var progressMessage by remember { mutableStateOf("") }
    var progressPercent by remember { mutableStateOf(0f) }
    
    // Every photo gathered on this screen; its size is the photo count passed to create3DModel and
    // the numerator of the real-time progress.
    var capturedPhotos by remember { mutableStateOf<List<Uri>>(emptyList()) }
    
    // Non-empty only while a gallery batch is uploading; the upload effect uses its emptiness to
    // tell a single camera upload from a batch.
    var uploadingPhotos by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var uploadedCount by remember { mutableStateOf(0) }
    var uploadedPhotoUris by remember { mutableStateOf<Set<Uri>>(emptySet()) }
    
    var showImageSourceDialog by remember { mutableStateOf(false) }
    // Set from a successful create result and required, together with isPollingProgress, before
    // the polling loop runs; a successful delete clears it.
    var currentModelId by remember { mutableStateOf<Int?>(null) }
    // Key of the polling effect: turning it false ends the loop, and while it is true the progress
    // dialog cannot be dismissed and shows no OK button.
    var isPollingProgress by remember { mutableStateOf(false) }
    var isRealTimeMode by remember { mutableStateOf(false) } // 实时建模模式：每拍一张照片更新一次模型
    // Divisor for real-time progress and the photo count at which real-time mode ends; nothing on
    // this screen changes it from 20.
    var totalPhotosNeeded by remember { mutableStateOf(20) } // 目标照片数量
    
    // current3DModelUrl 用于存储 API 获取的 3D 模型文件地址
    var current3DModelUrl by remember { mutableStateOf<String?>(null) }
    // True from a non-real-time create success until completion or error; it hides the generate
    // button and lets a finished batch start model creation by itself.
    var isGeneratingModel by remember { mutableStateOf(false) }
    
    // pendingPhotosToUpload 用于存储待上传的照片列表
    var pendingPhotosToUpload by remember { mutableStateOf<List<Uri>>(emptyList()) }
    
    // 权限状态
    val permissionsState = rememberMultiplePermissionsState(
        // READ_MEDIA_IMAGES exists only from Android 13 (API 33) on; asked for below that, it is never granted.
        permissions = listOfNotNull(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU }
        )
    )
    
    // 拍照Launcher
    var currentPhotoUri by remember { mutableStateOf<Uri?>(null) }
    // TakePicture writes into the Uri it was launched with and returns only a success flag, so the
    // callback reads the Uri back from currentPhotoUri, which is set just before launch.
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // A cancelled or failed capture adds nothing, so neither capturedPhotos nor any upload
            // changes.
            currentPhotoUri?.let { uri ->
                capturedPhotos = capturedPhotos + uri
                
                // 每拍一张照片都上传；实时建模模式下的模型更新在LaunchedEffect中处理
                upload3DPhotoFromUri(context, uri, equipmentId, viewModel)
            }
        }
    }
    
    // 从相册选择多张图片
    val pickMultipleImagesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // 保存所有选中的图片
            capturedPhotos = capturedPhotos + uris
            
            // 逐个上传到后端（异步）
            uploadingPhotos = uris
            // Setting uploadingPhotos before any upload is scheduled makes the upload effect count
            // every following success toward this batch.
            uploadedCount = 0
            // Only copy failures reach this callback with false, and each one is counted here.
            // Successful uploads are counted in the Upload3DPhotoState.Success branch. For
            // example, if all 3 of 3 copies fail, the count reaches 3 and the batch is cleared.
            // The files are copied off the main thread; the callback runs back on it.
            coroutineScope.launch {
                // The callback checks against this picker result's own size, which equals
                // uploadingPhotos.size while the batch is still running.
                uploadMultiple3DPhotos(context, uris, equipmentId, viewModel) { success ->
                    // 上传失败的照片也计入已处理数量，成功的由LaunchedEffect计数
                    if (!success) {
                        uploadedCount++
                        if (uploadedCount >= uris.size) {
                            uploadingPhotos = emptyList()
                            uploadedCount = 0
                        }
                    }
                }
            }
        }
    }
    
    // 监听照片上传状态
    LaunchedEffect(upload3DPhotoState) {
        // Success and Error each reset the view model's upload state after being handled; Loading
        // is left as it is, because the result that follows replaces it.
        when (upload3DPhotoState) {
            is Upload3DPhotoState.Success -> {
                // An empty uploadingPhotos means the upload came from the camera, handled one
                // photo at a time.
                if (uploadingPhotos.isEmpty()) {
                    // 单张照片上传成功
                    // 如果是实时建模模式，自动调用创建3D模型API
                    if (isRealTimeMode) {
                        // capturedPhotos already holds the new photo, since the camera callback
                        // adds it before the upload starts; for example 5 photos toward 20 gives
                        // "(5/20)" and a fraction of 0.25.
                        val actualCount = capturedPhotos.size
                        progressMessage = "照片上传成功，正在更新3D模型... ($actualCount/$totalPhotosNeeded)"
                        progressPercent = actualCount.toFloat() / totalPhotosNeeded
                        showProgressDialog = true
                        
                        // 自动创建3D模型
                        viewModel.create3DModel(equipmentId, actualCount)
                    } else {
                        // Outside real-time mode a single upload only changes the message; the
                        // dialog opened by Loading stays up with its OK button.
                        progressMessage = "照片上传成功，已拍摄 ${capturedPhotos.size} 张照片"
                    }
                } else {
                    // 批量上传时的处理
                    uploadedCount++
                    progressMessage = "正在上传照片... ($uploadedCount/${uploadingPhotos.size})"
                    // For example, in a batch of 4 the second success gives uploadedCount 2 and a
                    // fraction of 0.5.
                    progressPercent = uploadedCount.toFloat() / uploadingPhotos.size
                    
                    // A finished batch is always cleared. Model creation after it starts only when
                    // isGeneratingModel is already true; otherwise the user can press the generate
                    // button.
                    if (uploadedCount >= uploadingPhotos.size) {
                        // 所有照片上传完成
                        uploadingPhotos = emptyList()
                        uploadedCount = 0
                        
                        // 自动创建3D模型
                        if (isGeneratingModel) viewModel.create3DModel(equipmentId, capturedPhotos.size)
                    }
                }
                // Cleared after both single and batch handling so that the next upload result is
                // seen as a new state.
                viewModel.resetUpload3DPhotoState()
            }
            is Upload3DPhotoState.Error -> {
                // In a batch the dialog stays open, so progress from the remaining photos keeps
                // showing under the same dialog.
                progressMessage = "照片上传失败: ${(upload3DPhotoState as Upload3DPhotoState.Error).message}"
                if (uploadingPhotos.isEmpty()) {
                    showProgressDialog = false
                }
                // Reset here as well, so an error is reported only once.
                viewModel.resetUpload3DPhotoState()
            }
            is Upload3DPhotoState.Loading -> {
                // A batch shows the 1-based index of the photo in flight: with 2 of 4 done it
                // reads "(3/4)".
                if (uploadingPhotos.isEmpty()) {
                    progressMessage = "正在上传照片..."
                    showProgressDialog = true
                } else {
                    progressMessage = "正在上传照片... (${uploadedCount + 1}/${uploadingPhotos.size})"
                    showProgressDialog = true
                }
            }
            else -> {}
        }
    }
    
    // 加载3D模型信息
    LaunchedEffect(equipmentId) {
        // Keyed on equipmentId, so the model lookup runs on entry and again only if the screen is
        // given another equipment id.
        viewModel.get3DModels(equipmentId)
    }
    
    // 监听当前3D模型状态
    LaunchedEffect(current3DModelState) {
        // The load result decides the mode: NotFound starts real-time collection, while Success
        // leaves it and may supply the model URL.
        when (current3DModelState) {
            is Current3DModelState.NotFound -> {
                // 没有模型，进入实时建模模式
                isRealTimeMode = true
                // Clearing the URL keeps the model view from showing a model that no longer
                // belongs to this equipment.
                current3DModelUrl = null // 确保清除旧的模型URL
            }
            is Current3DModelState.Success -> {
                // 有模型，退出实时建模模式
                isRealTimeMode = false
                // The URL is replaced only when the loaded model has a non-empty fileUrl; a
                // Success with a missing or empty one keeps whatever URL was shown before.
                if ((current3DModelState as? Current3DModelState.Success)?.model?.fileUrl?.isNotEmpty() == true) {
                    current3DModelUrl = (current3DModelState as Current3DModelState.Success).model.fileUrl
                }
            }
            else -> {}
        }
    }
    
    // 监听3D模型创建状态
    LaunchedEffect(create3DModelState) {
        when (create3DModelState) {
            is Create3DModelState.Success -> {
                // The cast is sound because the when branch has already matched Success.
                val model = (create3DModelState as Create3DModelState.Success).model
                // Storing the id lets the polling effect start once isPollingProgress turns true
                // in either branch below.
                currentModelId = model.id
                
                // 如果是实时建模模式，更新模型URL并保留照片列表继续拍摄
                if (isRealTimeMode) {
                    // In real-time mode a model that already has a file is shown at once, while
                    // one without a file is polled until it finishes.
                    if (model.fileUrl?.isNotEmpty() == true) {
                        // Setting the URL during real-time mode only changes the notice in the
                        // collection view; the model view itself needs real-time mode off.
                        current3DModelUrl = model.fileUrl
                        progressMessage = "3D模型已更新 (${capturedPhotos.size}/$totalPhotosNeeded)"
                        progressPercent = capturedPhotos.size.toFloat() / totalPhotosNeeded
                        
                        // 保留照片列表（不重置），允许继续拍摄
                        // 只有当达到目标照片数量时才提示完成
                        if (capturedPhotos.size >= totalPhotosNeeded) {
                            // 已达到目标照片数量，显示完成消息
                            progressMessage = "3D模型生成完成！"
                            // Reaching the target, for example the 20th of 20 photos, turns
                            // real-time mode off, so the body switches to the model view using the
                            // URL just set.
                            progressPercent = 1.0f
                            isRealTimeMode = false // 结束实时模式
                            showProgressDialog = false
                            
                            // 刷新模型信息
                            viewModel.get3DModels(equipmentId)
                        }
                        // 否则继续保留照片列表，允许继续拍摄
                    } else {
                        // The fraction still counts photos here, for example 8 of 20 gives 0.4,
                        // and the polling loop adds to it from there.
                        progressMessage = "正在生成3D模型... (${capturedPhotos.size}/$totalPhotosNeeded)"
                        progressPercent = capturedPhotos.size.toFloat() / totalPhotosNeeded
                        isPollingProgress = true
                    }
                } else {
                    // 非实时模式：创建任务已提交
                    progressMessage = "3D模型创建任务已提交，正在生成中..."
                    // Seeds the bar at 10%; the polling loop and Processing results raise it from
                    // there.
                    progressPercent = 0.1f
                    showProgressDialog = true
                    
                    // 开始轮询进度
                    isPollingProgress = true
                    // Marks generation as running, which hides the generate button and lets a
                    // later batch completion start creation by itself.
                    isGeneratingModel = true
                }
                
                // Reset after both branches so this result is handled once.
                viewModel.resetCreate3DModelState()
            }
            is Create3DModelState.Error -> {
                // Clearing isPollingProgress here also ends any polling loop that a previous
                // create started.
                progressMessage = "3D模型创建失败: ${(create3DModelState as Create3DModelState.Error).message}"
                showProgressDialog = false
                isPollingProgress = false
                isGeneratingModel = false
                
                viewModel.resetCreate3DModelState()
            }
            is Create3DModelState.Loading -> {
                // Shown for every create request, including automatic real-time rebuilds, so the
                // dialog reopens on each photo in that mode.
                progressMessage = "正在提交3D模型创建任务..."
                progressPercent = 0f
                showProgressDialog = true
            }
            else -> {}
        }
    }
    
    // 监听3D模型删除状态
    LaunchedEffect(delete3DModelState) {
        // Success clears the local model data and Error reports the failure; both reset the delete
        // state afterwards.
        when (delete3DModelState) {
            is Delete3DModelState.Success -> {
                // Clearing URL and id hides the model view and keeps polling from starting until a
                // new create succeeds.
                current3DModelUrl = null
                currentModelId = null
                
                viewModel.resetDelete3DModelState()
            }
            is Delete3DModelState.Error -> {
                // Errors reopen the dialog so the message is seen even if it was closed.
                progressMessage = "删除3D模型失败: ${(delete3DModelState as Delete3DModelState.Error).message}"
                showProgressDialog = true
                
                viewModel.resetDelete3DModelState()
            }
            is Delete3DModelState.Loading -> {
                // The dialog is shown while deletion runs; the Success branch does not hide it
                // again.
                progressMessage = "正在删除3D模型..."
                showProgressDialog = true
            }
            else -> {}
        }
    }
    
    // 轮询模型处理进度
    LaunchedEffect(isPollingProgress, currentModelId) {
        // Both values are keys, so a change to either cancels the running loop, which is suspended
        // in delay, and restarts it; the loop runs only with polling on and an id present.
        if (isPollingProgress && currentModelId != null) {
            // 每2秒检查一次进度
            while (isPollingProgress) {
                // One progress request every 2 seconds for as long as polling is on.
                delay(2000)
                // The id is a key of this effect, so if it turns null the coroutine is cancelled
                // during the delay before this line can run with it.
                viewModel.checkModelProgress(equipmentId, currentModelId!!)
                
                // 模拟进度更新（实际应该从后端获取）
                if (progressPercent < 0.9f) {
                    // Starting from the seeded 0.1, each tick adds 0.1 and stops adding once the
                    // value is no longer below 0.9; only Complete sets it to 1.
                    progressPercent += 0.1f
                }
            }
        }
    }
    
    // 监听模型处理进度
    LaunchedEffect(modelProgressState) {
        // Complete ends generation and loads the finished model; Processing only advances the
        // message and the bar.
        when (modelProgressState) {
            is ModelProgressState.Complete -> {
                // 3D模型生成完成
                progressMessage = "3D模型生成完成！"
                progressPercent = 1f
                showProgressDialog = false
                isPollingProgress = false
                isGeneratingModel = false
                
                // 获取最新的模型信息
                val model = (modelProgressState as ModelProgressState.Complete).model
                // The finished model's URL is shown directly, and the refresh that follows passes
                // through the load effect, which also leaves real-time mode.
                current3DModelUrl = model.fileUrl
                
                // 刷新模型信息
                viewModel.get3DModels(equipmentId)
                
                // Only Complete resets the flow; Processing is not reset here.
                viewModel.resetModelProgressState()
            }
            is ModelProgressState.Processing -> {
                // The text shows the value before this step: at 0.3 it reads "30%" and the bar
                // then moves to 0.35.
                progressMessage = "正在生成3D模型，请稍候... (${(progressPercent * 100).toInt()}%)"
                if (progressPercent < 0.9f) {
                    progressPercent += 0.05f
                }
            }
            else -> {}
        }
    }
    
    LaunchedEffect(current3DModelState) {
        if (current3DModelState is Current3DModelState.Success) {
        }
    }
    
    // 删除确认对话框状态
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    
    // Top-bar actions and the body are chosen from the same flags the effects maintain, so they
    // change as soon as an effect updates them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("3D模型查看 - $equipmentName") },
                navigationIcon = {
                    TextButton(onClick = { navController.popBackStack() }) {
                        Text("返回")
                    }
                },
                actions = {
                    // 如果有模型，显示删除按钮
                    if (current3DModelState is Current3DModelState.Success) {
                        // The delete button depends on the last load result, not on
                        // current3DModelUrl.
                        IconButton(
                            onClick = {
                                // 显示确认对话框
                                showDeleteConfirmDialog = true
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = "删除模型",
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    // 如果是实时建模模式且已有模型，显示结束按钮
                    if (isRealTimeMode && current3DModelUrl != null) {
                        // Ending real-time mode turns the flag off first, so the create result
                        // that follows takes the non-real-time branch and starts polling for the
                        // final model built from every captured photo.
                        TextButton(
                            onClick = {
                                // 结束实时建模
                                isRealTimeMode = false
                                if (capturedPhotos.isNotEmpty()) {
                                    viewModel.create3DModel(equipmentId, capturedPhotos.size)
                                }
                            }
                        ) {
                            Text("结束建模")
                        }
                    }
                    if (capturedPhotos.isNotEmpty() && !isGeneratingModel && !isRealTimeMode) {
                        // 如果有照片但还没开始生成模型，显示生成按钮
                        TextButton(
                            onClick = {
                                // 创建3D模型任务
                                viewModel.create3DModel(equipmentId, capturedPhotos.size)
                            }
                        ) {
                            // Shown only outside real-time mode and while no generation is
                            // running, since both of those either rebuild automatically or are
                            // already building.
                            Text("生成3D模型")
                        }
                    }
                    if (capturedPhotos.isNotEmpty()) {
                        // Clearing touches only the local list and the percent; it does not stop
                        // uploads already scheduled or change uploadingPhotos.
                        TextButton(
                            onClick = {
                                // 清空已拍摄的照片
                                capturedPhotos = emptyList()
                                progressPercent = 0f
                            }
                        ) {
                            Text("清空照片")
                        }
                    }
                    if (uploadingPhotos.isNotEmpty()) {
                        // 显示上传进度
                        Text(
                            text = "上传中: $uploadedCount/${uploadingPhotos.size}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                    }
                }
            )
            
            // 删除确认对话框
            if (showDeleteConfirmDialog) {
                // The model id is read from the load state when the user confirms, and nothing is
                // deleted unless that state is still Success.
                AlertDialog(
                    onDismissRequest = { showDeleteConfirmDialog = false },
                    title = { Text("确认删除", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) },
                    text = { Text("确定要删除3D模型吗？此操作不可恢复。") },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                // 删除模型
                                val currentState = current3DModelState
                                if (currentState is Current3DModelState.Success) {
                                    viewModel.delete3DModel(equipmentId, currentState.model.id)
                                }
                                showDeleteConfirmDialog = false
                            },
                            colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error
                            )
                        ) {
                            Text("删除")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDeleteConfirmDialog = false }) {
                            Text("取消")
                        }
                    }
                )
            }
            
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    showImageSourceDialog = true
                },
                containerColor = MaterialTheme.colorScheme.primary
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "添加照片"
                )
            }
        }
    ) { paddingValues ->
        // 3D模型查看区域
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(androidx.compose.ui.graphics.Color.Black)
        ) {
            // 如果有 3D 模型文件地址，显示模型视图
            if (current3DModelUrl != null && !isRealTimeMode) {
                // The stored URL may be relative; getFullUrl resolves it using values held in
                // preferencesManager.
                val fullModelUrl = RetrofitClient.getFullUrl(current3DModelUrl, preferencesManager)
                
                // The factory creates the view once; the update block loads each new URL into it.
                AndroidView(
                    factory = { ctx ->
                        ModelView(ctx)
                    },
                    update = { it.loadModel(fullModelUrl) },
                    modifier = Modifier.fillMaxSize()
                )
            } else if (isRealTimeMode) {
                // 实时建模模式：显示照片收集进度和提示信息
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.ViewInAr,
                        contentDescription = null,
                        modifier = Modifier.size(120.dp),
                        tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f)
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    Text(
                        text = "实时3D模型构建",
                        color = androidx.compose.ui.graphics.Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // This bar shares progressPercent with the dialog, so both always show the
                    // same value.
                    if (capturedPhotos.isNotEmpty()) {
                        // 进度条
                        LinearProgressIndicator(
                            progress = progressPercent,
                            modifier = Modifier
                                .fillMaxWidth(0.8f)
                                .height(8.dp)
                        )
                        
                        Spacer(modifier = Modifier.height(16.dp))
                        
                        Text(
                            text = "已拍摄 ${capturedPhotos.size} / $totalPhotosNeeded 张照片",
                            color = androidx.compose.ui.graphics.Color.White,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        Text(
                            text = "每拍一张照片，3D模型会实时更新",
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        
                        // In real-time mode a model URL means at least one rebuild has finished,
                        // but the model view stays hidden until real-time mode ends.
                        if (current3DModelUrl != null) {
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "模型正在更新中...",
                                color = androidx.compose.ui.graphics.Color(0xFF4CAF50),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    } else {
                        Text(
                            text = "点击右下角加号按钮开始拍照",
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        Text(
                            text = "每拍一张照片，3D模型会实时更新",
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            } else {
                // 如果没有模型，显示多图片选择界面
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // This branch covers every case with no URL outside real-time mode, for
                    // example while the first load is still pending or after a delete.
                    Icon(
                        imageVector = Icons.Default.ViewInAr,
                        contentDescription = null,
                        modifier = Modifier.size(120.dp),
                        tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f)
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    Text(
                        text = "3D模型查看器",
                        color = androidx.compose.ui.graphics.Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    Text(
                        text = "点击右下角加号按钮添加照片",
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    Text(
                        text = "支持拍照或从相册选择多张照片",
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    
                    if (capturedPhotos.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(16.dp))
                        
                        Text(
                            text = "已拍摄 ${capturedPhotos.size} 张照片",
                            color = androidx.compose.ui.graphics.Color.White,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        Text(
                            text = "建议拍摄20-50张不同角度的照片",
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            
            // 图片来源选择对话框（拍照或从相册选择）
            if (showImageSourceDialog) {
                AlertDialog(
                    onDismissRequest = { showImageSourceDialog = false },
                    title = { Text("选择图片来源") },
                    text = {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Button(
                                onClick = {
                                    showImageSourceDialog = false
                                    when {
                                        // The camera opens only when every requested permission is
                                        // granted; any missing one sends the press to the
                                        // permission request instead.
                                        permissionsState.permissions.all { it.status.isGranted } -> {
                                            // The capture file lives in cacheDir under a
                                            // timestamped name, and the authority string must
                                            // match a FileProvider declared in the manifest whose
                                            // paths cover the cache directory.
                                            val uri = java.io.File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg").let {
                                                androidx.core.content.FileProvider.getUriForFile(
                                                    context,
                                                    "${context.packageName}.fileprovider",
                                                    it
                                                )
                                            }
                                            // Stored before launch because the result callback
                                            // reads the target Uri from this state.
                                            currentPhotoUri = uri
                                            takePictureLauncher.launch(uri)
                                        }
                                        else -> {
                                            // This press requests permission only; no photo is
                                            // taken until the camera button is pressed again.
                                            permissionsState.launchMultiplePermissionRequest()
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Icon(Icons.Default.CameraAlt, contentDescription = "拍照", modifier = Modifier.size(24.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("拍照")
                            }
                            
                            // The progress dialog opens before the picker; if the picker returns
                            // nothing, it simply stays up showing the current count with its OK
                            // button.
                            OutlinedButton(
                                onClick = {
                                    showImageSourceDialog = false
                                    progressMessage = "已拍摄 ${capturedPhotos.size} 张照片"
                                    showProgressDialog = true
                                    pickMultipleImagesLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Icon(Icons.Default.PhotoLibrary, contentDescription = "从相册选择", modifier = Modifier.size(24.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("从相册选择（可多选）")
                            }
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = { showImageSourceDialog = false }) {
                            Text("取消")
                        }
                    }
                )
            }
            
            // 显示已加载的3D模型信息
            val loadedModelState = current3DModelState
            // Drawn after the model view in the same Box, so this centered text sits on top of the
            // model whenever the last load gave a file URL.
            if (loadedModelState is Current3DModelState.Success &&
                loadedModelState.model.fileUrl?.isNotEmpty() == true) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "3D模型已加载",
                        color = androidx.compose.ui.graphics.Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    Text(
                        text = "模型文件: ${loadedModelState.model.name}",
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            
            // 进度对话框
            if (showProgressDialog) {
                // While polling, a tap outside the dialog does not close it, and the OK button
                // appears only when no poll, upload or create request is running.
                AlertDialog(
                    onDismissRequest = {
                        if (!isPollingProgress) {
                            showProgressDialog = false
                        }
                    },
                    title = { Text("处理中") },
                    text = {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(16.dp)
                        ) {
                            Text(progressMessage)
                            Spacer(modifier = Modifier.height(16.dp))
                            LinearProgressIndicator(
                                progress = progressPercent,
                                modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("${(progressPercent * 100).toInt()}%")
                        }
                    },
                    confirmButton = {
                        if (!isPollingProgress && 
                            upload3DPhotoState !is Upload3DPhotoState.Loading && 
                            create3DModelState !is Create3DModelState.Loading) {
                            // Hides the dialog only; state and any pending work are left as they
                            // are.
                            TextButton(onClick = { showProgressDialog = false }) {
                                Text("确定")
                            }
                        }
                    }
                )
            }
        }
    }
}

// 从URI上传照片
fun upload3DPhotoFromUri(
    context: android.content.Context,
    uri: Uri,
    equipmentId: Int,
    viewModel: EquipmentViewModel,
    onSuccess: (() -> Unit)? = null
) {
    // Copies the picked content into a timestamped cache file, asks the view model to upload it,
    // then calls onSuccess; onSuccess means the request was made, not that the upload finished.
    // The work runs on the caller's thread, and any exception is printed without calling
    // onSuccess.
    try {
        // 将Uri转换为File
        val inputStream = context.contentResolver.openInputStream(uri)
        // Names use millisecond timestamps, so each call gets its own file unless two calls fall
        // within the same millisecond.
        val tempFile = java.io.File(context.cacheDir, "3d_photo_${System.currentTimeMillis()}.jpg")
        val outputStream = FileOutputStream(tempFile)
        inputStream?.use { input ->
            outputStream.use { output ->
                input.copyTo(output)
            }
        }
        
        // 上传照片
        viewModel.upload3DPhoto(equipmentId, tempFile)
        
        // Runs right after upload3DPhoto returns; the upload result arrives later through
        // upload3DPhotoState.
        onSuccess?.invoke()
    } catch (e: Exception) {
        // Failures are only logged, so the caller gets no signal and nothing is uploaded for this
        // Uri.
        e.printStackTrace()
    }
}

// 批量上传多张照片
suspend fun uploadMultiple3DPhotos(
    context: android.content.Context,
    uris: List<Uri>,
    equipmentId: Int,
    viewModel: EquipmentViewModel,
    onUploadComplete: (Boolean) -> Unit
) {
    // 逐个上传照片（避免并发问题）
    uris.forEachIndexed { index, uri ->
        try {
            // 将Uri转换为File（在 IO 线程复制）
            val tempFile = withContext(Dispatchers.IO) {
                // Each copy suspends on the IO dispatcher in turn, and only then is its upload
                // posted to the main looper with a delay of index × 200 ms; for example the third
                // photo, index 2, is posted 400 ms after its copy ends.
                val inputStream = context.contentResolver.openInputStream(uri)
                // The index is part of the name so that photos copied within the same millisecond
                // still get separate files.
                val tempFile = java.io.File(context.cacheDir, "3d_photo_${System.currentTimeMillis()}_${index}.jpg")
                val outputStream = FileOutputStream(tempFile)
                inputStream?.use { input ->
                    outputStream.use { output ->
                        input.copyTo(output)
                    }
                }
                // The copied file is the block's result and is handed to the posted upload.
                tempFile
            }
            
            // 延迟上传，避免同时发起太多请求
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // 上传照片
                viewModel.upload3DPhoto(equipmentId, tempFile)
                
                // 上传结果由LaunchedEffect监听，这里只通知已发起上传
                onUploadComplete(true)
            }, index * 200L) // 每张照片延迟200ms上传
            
        } catch (e: Exception) {
            // A copy that throws schedules no upload and reports false, and the screen counts that
            // photo as handled.
            e.printStackTrace()
            onUploadComplete(false)
        }
    }
}
