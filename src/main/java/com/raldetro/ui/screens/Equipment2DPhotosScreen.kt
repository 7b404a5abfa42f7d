/*
 * Shows the 2D photos of one piece of equipment, lets the user pick an image, name it and upload
 * it, and opens a photo viewer when a photo is tapped. The screen builds its own
 * EquipmentViewModel around an API service and reads two flows from it: the photo list state
 * drives the body, and the upload state drives the upload dialog. Picking an image sets pickedUri,
 * and a non-null pickedUri is what opens the naming dialog. Confirming copies the image into the
 * cache directory and passes that file to the view model. An upload Success closes the dialog,
 * resets the upload state and reloads the list.
 */
package com.raldetro.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.EquipmentPhotosState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.UploadPhotoState
import java.io.File

/**
 * 设备的2D照片：列表、选图后填写名称上传、点击照片进入标记焊口的照片查看器
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Equipment2DPhotosScreen(navController: NavController, equipmentId: Int, equipmentName: String) {
    // The context is needed for the preferences, the cache directory and the content resolver used
    // when copying the picked image.
    val context = LocalContext.current
    // Remembered so recompositions keep one PreferencesManager and one API service instead of
    // building new ones on every frame.
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // The factory's initializer runs only when the current ViewModelStoreOwner has no
    // EquipmentViewModel yet, so later recompositions get the same instance and the same flows.
    val equipmentViewModel: EquipmentViewModel = viewModel(
        factory = viewModelFactory {
            initializer { EquipmentViewModel(apiService) }
        }
    )
    // Each new value of either state recomposes the screen: the photo state picks the body branch,
    // and the upload state feeds the dialog and the effect below.
    val photosState by equipmentViewModel.equipmentPhotosState.collectAsState()
    val uploadPhotoState by equipmentViewModel.uploadPhotoState.collectAsState()
    // 已选中、待填写名称上传的图片
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    // Holds the text of the name field; it is cleared on every new pick so a previous name is not
    // reused.
    var photoName by remember { mutableStateOf("") }

    // GetContent hands back null when the user leaves the picker without choosing; null is
    // ignored, so an already open dialog keeps its image and name.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            photoName = ""
        }
    }

    // Keyed on equipmentId, so the list is loaded on first composition and again only if the
    // screen is shown for a different equipment, not on every recomposition.
    LaunchedEffect(equipmentId) {
        equipmentViewModel.getEquipmentPhotos(equipmentId)
    }

    // Runs on every change of the upload state. On Success it closes the dialog, resets the state
    // so this Success is handled once, and reloads the list so the new photo appears. The reset
    // also re-runs this effect, but the Success check then fails.
    LaunchedEffect(uploadPhotoState) {
        if (uploadPhotoState is UploadPhotoState.Success) {
            pickedUri = null
            equipmentViewModel.resetUploadPhotoState()
            equipmentViewModel.getEquipmentPhotos(equipmentId)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("2D照片 - $equipmentName") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { pickImageLauncher.launch("image/*") }) {
                Icon(Icons.Default.AddAPhoto, contentDescription = "上传照片")
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Copying the delegated property into a local val lets each branch smart-cast it to
            // read message or photos; any other state draws nothing.
            when (val state = photosState) {
                is EquipmentPhotosState.Loading -> CircularProgressIndicator()
                is EquipmentPhotosState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    // Retry repeats the same load that the first effect starts.
                    Button(onClick = { equipmentViewModel.getEquipmentPhotos(equipmentId) }) { Text("重试") }
                }
                is EquipmentPhotosState.Success -> if (state.photos.isEmpty()) {
                    Text("暂无照片，点击右下角按钮上传")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Rows are keyed by photo id so they keep their identity when the list is
                        // reloaded after an upload. A tap navigates with the URL-encoded equipment
                        // name: for photo 7 of equipment 3 named "A/B" the route is
                        // photo_viewer/7/3/A%2FB, so a slash in the name does not add a route
                        // segment.
                        items(state.photos, key = { it.id }) { photo ->
                            Card(
                                onClick = { navController.navigate("photo_viewer/${photo.id}/$equipmentId/${Uri.encode(equipmentName)}") },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // The thumbnail URL is used when present and fileUrl
                                    // otherwise; either is passed through
                                    // RetrofitClient.getFullUrl together with the preferences
                                    // before Coil loads it.
                                    AsyncImage(
                                        model = RetrofitClient.getFullUrl(photo.thumbnailUrl ?: photo.fileUrl, preferencesManager),
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(64.dp)
                                    )
                                    Column {
                                        Text(photo.name, style = MaterialTheme.typography.titleMedium)
                                        // createdAt is shown exactly as the server sent it, with
                                        // no formatting.
                                        Text(photo.createdAt, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // The dialog exists only while pickedUri is set; tapping outside, Cancel and upload Success
    // all clear it. Confirm copies the content URI into a new cache file named after the current
    // millisecond, so each attempt writes its own file. It then uploads that file with the trimmed
    // name, for example "  pump " becomes "pump". The confirm button is disabled while the upload
    // state is Loading, so a second tap cannot start a parallel upload.
    pickedUri?.let { uri ->
        AlertDialog(
            onDismissRequest = { pickedUri = null },
            title = { Text("上传照片") },
            text = {
                Column {
                    // A failed upload leaves the dialog open and shows the view model's error
                    // message under the field, so the user can retry with the same image.
                    OutlinedTextField(value = photoName, onValueChange = { photoName = it }, label = { Text("照片名称") }, singleLine = true)
                    (uploadPhotoState as? UploadPhotoState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 先把选中的图片复制到缓存目录再上传
                        val file = File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            file.outputStream().use { input.copyTo(it) }
                        }
                        equipmentViewModel.uploadEquipmentPhoto(equipmentId, file, photoName.trim())
                    },
                    enabled = uploadPhotoState !is UploadPhotoState.Loading
                ) { Text("上传") }
            },
            dismissButton = { TextButton(onClick = { pickedUri = null }) { Text("取消") } }
        )
    }
}
