/*
 * Lists inspection reports and lets the user add, edit and delete them through dialogs. The screen
 * builds four view models on one API service, loads reports, units, equipment, service companies
 * and report types once, and renders the report state as a spinner, an error, an empty note or a
 * list. Dialogs are driven by three holders: an add flag plus nullable edit and delete targets,
 * the last two handed to the list content. One effect watches the create, update and delete states
 * and, after any success, closes every dialog and reloads the list. The form copies a picked
 * attachment into the cache directory before passing it to the view model.
 */
package com.raldetro.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.InspectionReportItem
import com.raldetro.api.ReportTypeItem
import com.raldetro.api.RetrofitClient
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreateInspectionReportState
import com.raldetro.viewmodel.DeleteInspectionReportState
import com.raldetro.viewmodel.EquipmentTreeState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.InspectionReportViewModel
import com.raldetro.viewmodel.InspectionReportsState
import com.raldetro.viewmodel.ServiceCompaniesState
import com.raldetro.viewmodel.ServiceCompanyViewModel
import com.raldetro.viewmodel.UnitsState
import com.raldetro.viewmodel.UnitsViewModel
import com.raldetro.viewmodel.UpdateInspectionReportState
import java.io.File
import kotlin.math.roundToInt

/** 报告状态：提交值和显示名 */
private val REPORT_STATUSES = listOf("draft" to "草稿", "submitted" to "已提交", "approved" to "已审核", "archived" to "已归档")

/**
 * 检验报告列表：刷新、添加、编辑（左滑露出编辑和删除）、删除前确认
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InspectionReportListScreen(navController: NavController) {
    // All four view models receive this same remembered API service instance.
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val reportViewModel: InspectionReportViewModel = viewModel(
        factory = viewModelFactory {
            initializer { InspectionReportViewModel(apiService) }
        }
    )
    val unitsViewModel: UnitsViewModel = viewModel(factory = viewModelFactory { initializer { UnitsViewModel(apiService) } })
    val equipmentViewModel: EquipmentViewModel = viewModel(factory = viewModelFactory { initializer { EquipmentViewModel(apiService) } })
    val serviceCompanyViewModel: ServiceCompanyViewModel = viewModel(
        factory = viewModelFactory { initializer { ServiceCompanyViewModel(apiService) } }
    )
    // Each flow is collected as Compose state; a new value recomposes the screen, and a change in
    // the create, update or delete state also restarts the success effect below.
    val reportsState by reportViewModel.reportsState.collectAsState()
    val createReportState by reportViewModel.createReportState.collectAsState()
    val updateReportState by reportViewModel.updateReportState.collectAsState()
    val deleteReportState by reportViewModel.deleteReportState.collectAsState()
    val unitsState by unitsViewModel.unitsState.collectAsState()
    val equipmentTreeState by equipmentViewModel.equipmentTreeState.collectAsState()
    val serviceCompaniesState by serviceCompanyViewModel.serviceCompaniesState.collectAsState()
    // Kept as local state: empty until the request in the first effect returns, and still empty if
    // that request fails or has no body.
    val reportTypes = remember { mutableStateOf<List<ReportTypeItem>>(emptyList()) }
    val showAddDialog = remember { mutableStateOf(false) }
    // A non-null value opens the form in edit mode and names the report being edited;
    // showDeleteDialog works the same way for the delete confirmation.
    val showEditDialog = remember { mutableStateOf<InspectionReportItem?>(null) }
    val showDeleteDialog = remember { mutableStateOf<InspectionReportItem?>(null) }

    // Runs once when the screen enters composition; the four view-model calls are made first, then
    // the report-types request runs in this coroutine.
    LaunchedEffect(Unit) {
        reportViewModel.getInspectionReports()
        unitsViewModel.getUnits()
        equipmentViewModel.getEquipmentTree()
        serviceCompanyViewModel.getServiceCompanies()
        // 报告类型没有对应的 ViewModel，直接从接口读取
        try {
            // Retrofit's body() is null for a non-2xx response, and that falls back to an empty
            // list; thrown exceptions such as network failures are caught and only logged.
            reportTypes.value = apiService.getReportTypes().body()?.reportTypes ?: emptyList()
        } catch (e: Exception) {
            Log.e("InspectionReport", "获取报告类型失败", e)
        }
    }

    // 添加、编辑或删除成功后关闭对话框并刷新列表
    LaunchedEffect(createReportState, updateReportState, deleteReportState) {
        // Besides closing the dialogs, all three operation states are reset, because the form
        // reads its error text from the create and update Error states and the delete dialog from
        // the delete state; the reload comes last so the list shows the change.
        if (createReportState is CreateInspectionReportState.Success ||
            updateReportState is UpdateInspectionReportState.Success ||
            deleteReportState is DeleteInspectionReportState.Success
        ) {
            showAddDialog.value = false
            showEditDialog.value = null
            showDeleteDialog.value = null
            reportViewModel.resetCreateReportState()
            reportViewModel.resetUpdateReportState()
            reportViewModel.resetDeleteReportState()
            reportViewModel.getInspectionReports()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("检验报告") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigate("metal_supervision", MetalSupervisionNavOptions) }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = RefreshReportsAction(reportViewModel)) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddDialogAction(showAddDialog)) {
                Icon(Icons.Default.Add, contentDescription = "添加报告")
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when (val state = reportsState) {
                is InspectionReportsState.Loading -> CircularProgressIndicator()
                is InspectionReportsState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = RefreshReportsAction(reportViewModel)) { Text("重试") }
                }
                is InspectionReportsState.Success -> if (state.reports.isEmpty()) {
                    Text("暂无检验报告")
                } else {
                    // ReportList receives the loaded state and both dialog holders, which are what
                    // the rows need to open the edit and delete dialogs below.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = ReportList(state, showEditDialog, showDeleteDialog)
                    )
                }
                else -> {}
            }
        }
    }

    // One dialog serves both add and edit: report is the edit target, or null for a new report. If
    // the add flag and an edit target were both set, the target wins and the form edits.
    if (showAddDialog.value || showEditDialog.value != null) {
        // The form's fields use remember without keys, and the dialog leaves composition whenever
        // it closes, so each opening starts from the current target's values rather than the
        // previous report's.
        val report = showEditDialog.value
        // Option lists are id-to-name pairs taken only from Success states, so before units,
        // equipment or companies load, or after they fail, those pickers offer nothing. The
        // message shown is the create error, or else the update error.
        ReportFormDialog(
            report = report,
            reportTypes = reportTypes.value,
            units = (unitsState as? UnitsState.Success)?.units?.map { it.id to it.name } ?: emptyList(),
            equipments = (equipmentTreeState as? EquipmentTreeState.Success)?.equipments?.map { it.id to it.name } ?: emptyList(),
            serviceCompanies = (serviceCompaniesState as? ServiceCompaniesState.Success)?.serviceCompanies
                ?.map { it.id to it.serviceCompanyName } ?: emptyList(),
            errorMessage = (createReportState as? CreateInspectionReportState.Error)?.message
                ?: (updateReportState as? UpdateInspectionReportState.Error)?.message,
            reportViewModel = reportViewModel,
            onDismiss = {
                showAddDialog.value = false
                showEditDialog.value = null
                reportViewModel.resetCreateReportState()
                reportViewModel.resetUpdateReportState()
            }
        )
    }

    // The confirmation shows while a delete target is set; confirm is wired to DeleteReportAction
    // for this report, and on success the effect above clears the target, which closes the dialog.
    // A delete error stays inside the dialog below the question.
    showDeleteDialog.value?.let { report ->
        AlertDialog(
            onDismissRequest = HideDeleteDialogAction(showDeleteDialog),
            title = { Text("确认删除") },
            text = {
                Column {
                    Text("确定要删除检验报告“${report.title}”吗？")
                    (deleteReportState as? DeleteInspectionReportState.Error)?.let {
                        Text(it.message, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = { TextButton(onClick = DeleteReportAction(reportViewModel, report)) { Text("删除") } },
            dismissButton = { TextButton(onClick = HideDeleteDialogAction(showDeleteDialog)) { Text("取消") } }
        )
    }
}

/**
 * 报告类型选择列表的各行：点击选中该类型并关闭选择框
 */
internal class ReportTypeListItems(
    private val reportTypes: List<ReportTypeItem>,
    private val selectedReportTypeId: MutableState<Int>,
    private val showReportTypePicker: MutableState<Boolean>,
) : ((LazyListScope) -> Unit) {
    /**
     * The class extends the function type (LazyListScope) -> Unit, so an instance can be passed
     * wherever lazy-list content is expected and called with the scope. The selection and picker
     * flags are MutableState objects owned by the form, so a click here changes the form's type
     * button and hides the picker on the next recomposition.
     */
    override operator fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(reportTypes) { reportType ->
            ListItem(
                headlineContent = { Text(reportType.name) },
                modifier = Modifier.clickable {
                    selectedReportTypeId.value = reportType.id
                    showReportTypePicker.value = false
                }
            )
        }
    }
}

/**
 * 检验报告卡片：左滑露出编辑和删除按钮
 */
@Composable
internal fun SwipeableInspectionReportCard(report: InspectionReportItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Density goes to the drag handler for dp-to-pixel conversion; offsetX is kept in pixels
    // because offset { } and drag deltas work in pixels.
    val density = LocalDensity.current
    // The 112dp slide limit goes to both gesture handlers: as dp to the drag handler and already
    // converted to pixels to the drag-end handler.
    val maxOffset = 112.dp
    val offsetX = remember { mutableStateOf(0f) }
    // The button Row is placed first and the Card second, so the Card is drawn on top and hides
    // the buttons until it is shifted left.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.align(Alignment.CenterEnd)) {
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error)
            }
        }
        // offset { } reads offsetX during placement, so a drag moves the card without recomposing
        // its content.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(report.id) {
                    // pointerInput is keyed on report.id, so gesture detection restarts when this
                    // slot shows another report; toPx is callable here because the pointer input
                    // scope is a Density.
                    detectHorizontalDragGestures(
                        onDragEnd = ResetSwipeAction(maxOffset.toPx(), offsetX),
                        onHorizontalDrag = SwipeDragHandler(density, maxOffset, offsetX)
                    )
                }
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(report.title, style = MaterialTheme.typography.titleMedium)
                // Each label is paired with a nullable field, and the loop prints only non-empty
                // ones: a report with reportNumber null and unitName "" shows neither line.
                val lines = listOf(
                    "编号" to report.reportNumber, "类型" to report.reportTypeName, "检验日期" to report.inspectionDate,
                    "状态" to report.statusDisplay, "机组" to report.unitName, "设备" to report.equipmentName,
                    "服务公司" to report.serviceCompanyName, "附件" to report.attachmentName
                )
                lines.forEach { (label, value) ->
                    if (!value.isNullOrEmpty()) Text("$label：$value", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * 添加（report 为 null）或编辑检验报告的表单
 */
@Composable
private fun ReportFormDialog(
    report: InspectionReportItem?,
    reportTypes: List<ReportTypeItem>,
    units: List<Pair<Int, String>>,
    equipments: List<Pair<Int, String>>,
    serviceCompanies: List<Pair<Int, String>>,
    errorMessage: String?,
    reportViewModel: InspectionReportViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Fields start from the edited report, or blank for a new one; status defaults to the draft
    // code.
    var title by remember { mutableStateOf(report?.title ?: "") }
    var reportNumber by remember { mutableStateOf(report?.reportNumber ?: "") }
    var inspectionDate by remember { mutableStateOf(report?.inspectionDate ?: "") }
    var description by remember { mutableStateOf(report?.description ?: "") }
    var status by remember { mutableStateOf(report?.status ?: "draft") }
    // 0 means no type is selected; on save it becomes a null reportTypeId.
    val selectedReportTypeId = remember { mutableStateOf(report?.reportType ?: 0) }
    val showReportTypePicker = remember { mutableStateOf(false) }
    // A null id means nothing is chosen, both at the start and after picking 未选择 in OptionPicker.
    val unitId = remember { mutableStateOf(report?.unit) }
    val equipmentId = remember { mutableStateOf(report?.equipment) }
    val serviceCompanyId = remember { mutableStateOf(report?.serviceCompany) }
    // Holds only a newly picked file; an existing report's attachment is shown by name but not
    // loaded, so saving without a new pick passes null.
    var attachmentFile by remember { mutableStateOf<File?>(null) }
    // GetContent returns null when the user backs out, which keeps the current choice; a copy that
    // fails returns null and replaces an earlier pick.
    val attachmentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) attachmentFile = copyAttachmentToCache(context, uri)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (report == null) "添加检验报告" else "编辑检验报告") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("报告标题") }, singleLine = true)
                OutlinedTextField(value = reportNumber, onValueChange = { reportNumber = it }, label = { Text("报告编号") }, singleLine = true)
                // Shows the selected type's name; before the types load, an existing report's type
                // id finds no match and the button reads 未选择.
                OutlinedButton(onClick = { showReportTypePicker.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("报告类型：${reportTypes.find { it.id == selectedReportTypeId.value }?.name ?: "未选择"}")
                }
                // The date is free text: nothing checks it against the yyyy-MM-dd shown in the
                // label, and it is only trimmed on save.
                OutlinedTextField(
                    value = inspectionDate,
                    onValueChange = { inspectionDate = it },
                    label = { Text("检验日期（yyyy-MM-dd）") },
                    singleLine = true
                )
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述") })
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One chip per status pair: the chip shows the display name, and tapping it
                    // stores the code, such as "draft".
                    REPORT_STATUSES.forEach { (value, name) ->
                        FilterChip(selected = status == value, onClick = { status = value }, label = { Text(name) })
                    }
                }
                // Each picker writes straight into the MutableState it is given, and save reads
                // that state again.
                OptionPicker("机组", units, unitId)
                OptionPicker("设备", equipments, equipmentId)
                OptionPicker("服务公司", serviceCompanies, serviceCompanyId)
                OutlinedButton(onClick = { attachmentPicker.launch("*/*") }, modifier = Modifier.fillMaxWidth()) {
                    // The label prefers the newly picked file, then the report's stored attachment
                    // name, then the prompt.
                    Text("附件：${attachmentFile?.name ?: report?.attachmentName ?: "选择文件"}")
                }
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val reportTypeId = selectedReportTypeId.value.takeIf { it != 0 }
                    if (report == null) {
                        // Save is enabled only for a non-blank title. Create turns blank optional
                        // text into null, while update sends it trimmed as is, empty strings
                        // included. Neither path closes the dialog; the screen's success effect
                        // does that, and a failure comes back here as errorMessage.
                        reportViewModel.createInspectionReport(
                            title = title.trim(),
                            reportNumber = reportNumber.trim().ifEmpty { null },
                            reportTypeId = reportTypeId,
                            inspectionDate = inspectionDate.trim().ifEmpty { null },
                            description = description.trim().ifEmpty { null },
                            status = status,
                            unitId = unitId.value,
                            equipmentId = equipmentId.value,
                            serviceCompanyId = serviceCompanyId.value,
                            attachmentFile = attachmentFile
                        )
                    } else {
                        reportViewModel.updateInspectionReport(
                            reportId = report.id,
                            title = title.trim(),
                            reportNumber = reportNumber.trim(),
                            reportTypeId = reportTypeId,
                            inspectionDate = inspectionDate.trim(),
                            description = description.trim(),
                            status = status,
                            unitId = unitId.value,
                            equipmentId = equipmentId.value,
                            serviceCompanyId = serviceCompanyId.value,
                            attachmentFile = attachmentFile
                        )
                    }
                },
                enabled = title.isNotBlank()
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )

    // The type picker is a second dialog drawn over the form; ReportTypeListContent receives the
    // same selection and visibility holders, and its 取消 button only hides the picker and leaves
    // the selection unchanged.
    if (showReportTypePicker.value) {
        AlertDialog(
            onDismissRequest = { showReportTypePicker.value = false },
            title = { Text("选择报告类型") },
            text = { ReportTypeListContent(reportTypes, selectedReportTypeId, showReportTypePicker)() },
            confirmButton = { TextButton(onClick = { showReportTypePicker.value = false }) { Text("取消") } }
        )
    }
}

/**
 * 下拉选择：按钮显示当前选项，“未选择”清空
 */
@Composable
private fun OptionPicker(label: String, options: List<Pair<Int, String>>, selected: MutableState<Int?>) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // The label looks up the selected id in options: with options [(1, "A")] and a
            // selection of 2 or null, it reads "label：未选择".
            Text("$label：${options.find { it.first == selected.value }?.second ?: "未选择"}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The 未选择 item writes null, so a choice can be cleared again.
            DropdownMenuItem(text = { Text("未选择") }, onClick = { selected.value = null; expanded = false })
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { selected.value = id; expanded = false })
            }
        }
    }
}

/**
 * 把选中的文件复制到缓存目录（沿用其文件名），作为报告附件上传；失败时返回 null
 */
private fun copyAttachmentToCache(context: Context, uri: Uri): File? = try {
    // The display name comes from the content resolver; runCatching turns a failing query into
    // null, and the chain then falls back to the URI's last path segment and finally to
    // "attachment".
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "attachment"
    // The copy keeps the source file's name, so a second file with the same name overwrites the
    // first copy in the cache.
    val file = File(context.cacheDir, name)
    // use closes the input and output streams even when the copy throws.
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
    file
} catch (e: Exception) {
    // Any exception while naming, opening or copying is logged, and the caller gets null.
    Log.e("InspectionReport", "读取附件失败", e)
    null
}
