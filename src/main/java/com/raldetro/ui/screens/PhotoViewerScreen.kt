/*
 * Shows one equipment photo that can be pinched to zoom and dragged to pan, with the photo's weld
 * locations drawn as red marks on top. Loading, creating, updating and deleting weld locations go
 * through the shared EquipmentViewModel. The screen keeps view-only state such as zoom, pan,
 * sizes, the pending mark and dialog flags in MutableState objects, which it passes to gesture and
 * size helpers. Marks are stored as fractions of the image and converted to screen positions on
 * every recomposition, so they follow the photo. Any successful create, update or delete closes
 * the dialogs, resets all three operation states and reloads the marks.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.raldetro.api.RetrofitClient
import com.raldetro.api.WeldLocationItem
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.ActiveComponentState
import com.raldetro.viewmodel.CreateWeldLocationState
import com.raldetro.viewmodel.DeleteWeldLocationState
import com.raldetro.viewmodel.EquipmentPhotosState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.UpdateWeldLocationState
import com.raldetro.viewmodel.WeldLocationsState
import kotlin.math.roundToInt

/**
 * 照片查看器：缩放/平移照片，显示焊口标记；添加模式下点击照片放置标记，双击标记编辑或删除，拖动标记移动位置；
 * 顶栏选择新标记所属的部件
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoViewerScreen(
    navController: NavController,
    photoId: Int,
    equipmentId: Int,
    equipmentName: String,
    equipmentViewModel: EquipmentViewModel
) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    // Only the photo list for the equipment is loaded; the photo itself is picked out of it by id
    // further down.
    val photosState by equipmentViewModel.equipmentPhotosState.collectAsState()
    val weldLocationsState by equipmentViewModel.weldLocationsState.collectAsState()
    // componentsState stays a State object, not a delegated value, because
    // PhotoViewerTopBarActions receives it.
    val componentsState = equipmentViewModel.componentsState.collectAsState()
    val activeComponentState by equipmentViewModel.activeComponentState.collectAsState()
    val createWeldLocationState by equipmentViewModel.createWeldLocationState.collectAsState()
    val updateWeldLocationState by equipmentViewModel.updateWeldLocationState.collectAsState()
    val deleteWeldLocationState by equipmentViewModel.deleteWeldLocationState.collectAsState()

    // These are MutableState objects rather than delegated vars so the gesture and size helpers
    // can read and write them.
    val isAddingMode = remember { mutableStateOf(false) }
    val selectedComponentId = remember { mutableStateOf<Int?>(null) }
    // imageIntrinsicSize and containerSize feed the Fit-bounds calculation; both stay zero until
    // the image and the container report their sizes.
    val imageIntrinsicSize = remember { mutableStateOf(Size.Zero) }
    val imageDisplaySize = remember { mutableStateOf(Size.Zero) }
    val containerSize = remember { mutableStateOf(Size.Zero) }
    val isImageSizeReady = remember { mutableStateOf(false) }
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Both pairs are fractions of the image; tempMarkPosition is drawn as an unnumbered mark, and
    // recordedCoordinates is what the add dialog sends to createWeldLocation.
    val tempMarkPosition = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    val recordedCoordinates = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    val showWeldNumberDialog = remember { mutableStateOf(false) }
    val editingWeldLocation = remember { mutableStateOf<WeldLocationItem?>(null) }
    // While a mark is dragged, draggingWeldLocationId names it and dragOffset holds how far it has
    // moved from its stored position.
    val draggingWeldLocationId = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val dragStartPosition = remember { mutableStateOf<Offset?>(null) }
    var weldNumber by remember { mutableStateOf("") }

    // Keyed on photoId, so all four loads run again if the screen is recomposed for another photo.
    LaunchedEffect(photoId) {
        equipmentViewModel.getEquipmentPhotos(equipmentId)
        equipmentViewModel.getWeldLocations(photoId)
        equipmentViewModel.getComponents(equipmentId)
        equipmentViewModel.getActiveComponent(equipmentId)
    }

    // 默认选中设备的激活部件
    LaunchedEffect(activeComponentState) {
        (activeComponentState as? ActiveComponentState.Success)?.component?.let {
            // Only fills an empty choice, so a component the user already picked is not replaced
            // when the active component state emits again.
            if (selectedComponentId.value == null) selectedComponentId.value = it.id
        }
    }

    // Keyed on all three operation states; a Success from any of them clears the dialogs and the
    // pending mark, and the resets move every state off Success so this block does not act again
    // on the same result.
    LaunchedEffect(createWeldLocationState, updateWeldLocationState, deleteWeldLocationState) {
        if (createWeldLocationState is CreateWeldLocationState.Success ||
            updateWeldLocationState is UpdateWeldLocationState.Success ||
            deleteWeldLocationState is DeleteWeldLocationState.Success) {
            showWeldNumberDialog.value = false
            tempMarkPosition.value = null
            editingWeldLocation.value = null
            weldNumber = ""
            // All three are reset, not just the one that succeeded, so an earlier error is not
            // left showing in the next dialog.
            equipmentViewModel.resetCreateWeldLocationState()
            equipmentViewModel.resetUpdateWeldLocationState()
            equipmentViewModel.resetDeleteWeldLocationState()
            // Reloads the marks so the list reflects the change.
            equipmentViewModel.getWeldLocations(photoId)
        }
    }

    // Null while photos load, on error, or if the id is not in the list; the image is then not
    // drawn and the title falls back to equipmentName.
    val photo = (photosState as? EquipmentPhotosState.Success)?.photos?.find { it.id == photoId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(photo?.name ?: equipmentName, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    PhotoViewerTopBarActions(componentsState, selectedComponentId)
                    AddModeToggle(isAddingMode)
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .clipToBounds()
                .background(Color.Black)
                .onSizeChanged(ContainerSizeListener(containerSize))
                .pointerInput(Unit) {
                    // Zoom is clamped to 1x–5x, and pan is added unscaled and unbounded; the
                    // rotation and centroid arguments are ignored. Example: scale 4 with a 1.5
                    // pinch gives 6, clamped to 5.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
                        offset.value += pan
                    }
                }
                .pointerInput(isAddingMode.value, imageDisplaySize.value) {
                    // isAddingMode.value and imageDisplaySize.value are the keys of this
                    // pointerInput, so the tap detector restarts whenever either one changes.
                    detectAddMarkTaps(
                        isAddingMode, imageDisplaySize, imageIntrinsicSize, containerSize, offset, scale,
                        tempMarkPosition, recordedCoordinates, showWeldNumberDialog
                    )
                }
        ) {
            if (photo != null) {
                // ContentScale.Fit matches the fit math in calculateImageDisplayBounds, and
                // graphicsLayer scales around its default centre origin before translating, which
                // is the transform the coordinate helpers undo and redo.
                AsyncImage(
                    model = RetrofitClient.getFullUrl(photo.fileUrl, preferencesManager),
                    contentDescription = photo.name,
                    contentScale = ContentScale.Fit,
                    onState = ImageSizeListener(imageIntrinsicSize, containerSize, imageDisplaySize, isImageSizeReady),
                    modifier = Modifier.fillMaxSize().graphicsLayer(
                        scaleX = scale.value,
                        scaleY = scale.value,
                        translationX = offset.value.x,
                        translationY = offset.value.y
                    )
                )
            }
            (photosState as? EquipmentPhotosState.Error)?.let {
                Text(it.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.align(Alignment.Center))
            }
            (weldLocationsState as? WeldLocationsState.Error)?.let {
                Text(it.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.align(Alignment.TopCenter))
            }
            // Marks wait for isImageSizeReady, which is handed to ImageSizeListener; before the
            // sizes exist, every mark would map to one point.
            if (isImageSizeReady.value) {
                (weldLocationsState as? WeldLocationsState.Success)?.weldLocations?.forEach { weldLocation ->
                    val basePos = relativeToContainerCoordinates(
                        imageIntrinsicSize, containerSize, offset, scale, weldLocation.xCoordinate, weldLocation.yCoordinate
                    )
                    // Only the mark being dragged gets dragOffset added, so it follows the finger
                    // while the others stay at their stored places.
                    val position = if (draggingWeldLocationId.value == weldLocation.id) basePos + dragOffset.value else basePos
                    // Marks are siblings of the image rather than children of its graphicsLayer,
                    // so zoom moves them but does not enlarge them.
                    WeldMark(
                        weldLocation.weldNumber,
                        position,
                        Modifier
                            .pointerInput(weldLocation) { detectWeldLocationTaps(weldLocation, editingWeldLocation) }
                            .pointerInput(weldLocation, basePos) {
                                // Keyed on the item and basePos, so the drag detector restarts
                                // with the new base when zoom, pan or a reload moves the mark.
                                detectWeldLocationDrag(
                                    weldLocation, draggingWeldLocationId, dragOffset, dragStartPosition, basePos,
                                    equipmentViewModel, imageIntrinsicSize, containerSize, offset, scale
                                )
                            }
                    )
                }
                // The pending tap is drawn as a dot without a number.
                tempMarkPosition.value?.let { (x, y) ->
                    WeldMark("", relativeToContainerCoordinates(imageIntrinsicSize, containerSize, offset, scale, x, y), Modifier)
                }
            }
        }
    }

    // Dismissing clears the pending mark but keeps the typed number; confirming does not close the
    // dialog, which stays open until the create succeeds and the effect above hides it, and does
    // nothing if recordedCoordinates is null.
    if (showWeldNumberDialog.value) {
        AlertDialog(
            onDismissRequest = { showWeldNumberDialog.value = false; tempMarkPosition.value = null },
            title = { Text("添加焊口") },
            text = {
                Column {
                    // The number is trimmed on confirm, so " W-3 " is created as "W-3";
                    // selectedComponentId may still be null and is passed as is.
                    OutlinedTextField(value = weldNumber, onValueChange = { weldNumber = it }, label = { Text("焊口编号") }, singleLine = true)
                    (createWeldLocationState as? CreateWeldLocationState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    recordedCoordinates.value?.let { (x, y) ->
                        equipmentViewModel.createWeldLocation(photoId, weldNumber.trim(), x, y, selectedComponentId.value)
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showWeldNumberDialog.value = false; tempMarkPosition.value = null }) { Text("取消") }
            }
        )
    }

    // The edit dialog shows whenever a mark is set for editing; remember is keyed on the mark id,
    // so opening another mark starts from that mark's number rather than the last edit.
    editingWeldLocation.value?.let { weldLocation ->
        var editedNumber by remember(weldLocation.id) { mutableStateOf(weldLocation.weldNumber) }
        // Save passes the trimmed number and null for the other three arguments; like delete, it
        // leaves the dialog open until the success effect above clears editingWeldLocation, and
        // update and delete errors both show inside it.
        AlertDialog(
            onDismissRequest = { editingWeldLocation.value = null },
            title = { Text("编辑焊口") },
            text = {
                Column {
                    OutlinedTextField(value = editedNumber, onValueChange = { editedNumber = it }, label = { Text("焊口编号") }, singleLine = true)
                    (updateWeldLocationState as? UpdateWeldLocationState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                    (deleteWeldLocationState as? DeleteWeldLocationState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    equipmentViewModel.updateWeldLocation(weldLocation.id, editedNumber.trim(), null, null, null)
                }) { Text("保存") }
            },
            dismissButton = {
                Row {
                    // Deletes at once, without a further prompt.
                    TextButton(onClick = { equipmentViewModel.deleteWeldLocation(weldLocation.id) }) {
                        Text("删除", color = MaterialTheme.colorScheme.error)
                    }
                    TextButton(onClick = { editingWeldLocation.value = null }) { Text("取消") }
                }
            }
        )
    }
}

/**
 * 一个焊口标记：圆点中心落在 position（容器坐标），旁边是焊口编号
 */
@Composable
private fun WeldMark(number: String, position: Offset, modifier: Modifier) {
    // radius is half of the 20.dp dot in pixels, and subtracting it puts the dot's centre on
    // position: at density 2 the radius is 20 px, so a mark at (700, 500) starts at (680, 480).
    val radius = with(LocalDensity.current) { 10.dp.toPx() }
    Row(
        modifier = Modifier
            .offset { IntOffset((position.x - radius).roundToInt(), (position.y - radius).roundToInt()) }
            .then(modifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(modifier = Modifier.size(20.dp).background(Color.Red, CircleShape))
        // The pending mark passes an empty number and shows only the dot.
        if (number.isNotEmpty()) {
            Text(number, color = Color.White, modifier = Modifier.background(Color.Red.copy(alpha = 0.6f)).padding(horizontal = 4.dp))
        }
    }
}
