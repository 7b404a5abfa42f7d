/*
 * Records nondestructive tests in bulk. The user picks weld locations loaded for equipmentId and
 * componentId, an inspection report, test methods and a date, and then one request creates the
 * records. Weld locations and record creation go through NondestructiveTestViewModel, reports and
 * the active report go through InspectionReportViewModel, and test methods are fetched straight
 * from the API. Selections live in remembered states shared with the helper actions and builders
 * used below. After a successful creation the weld selection is cleared and the list is reloaded.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.raldetro.api.InspectionReportItem
import com.raldetro.api.NDTWeldLocationItem
import com.raldetro.api.RetrofitClient
import com.raldetro.api.TestMethodItem
import com.raldetro.utils.DateUtils
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.ActiveReportState
import com.raldetro.viewmodel.CreateRecordsState
import com.raldetro.viewmodel.InspectionReportViewModel
import com.raldetro.viewmodel.InspectionReportsState
import com.raldetro.viewmodel.NDTWeldLocationsState
import com.raldetro.viewmodel.NondestructiveTestViewModel
import java.util.Date

/**
 * 无损检测录入：多选焊口，在激活的检验报告下按所选检测方法创建检测记录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NDTWeldLocationsScreen(navController: NavController, equipmentId: Int, componentId: Int?) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    val ndtViewModel: NondestructiveTestViewModel = viewModel(
        factory = viewModelFactory { initializer { NondestructiveTestViewModel(apiService) } }
    )
    // Both view models are built from the same remembered API service.
    val reportViewModel: InspectionReportViewModel = viewModel(
        factory = viewModelFactory { initializer { InspectionReportViewModel(apiService) } }
    )
    val weldLocationsState by ndtViewModel.weldLocationsState.collectAsState()
    val createRecordsState by ndtViewModel.createRecordsState.collectAsState()
    val reportsState by reportViewModel.reportsState.collectAsState()
    val activeReportState by reportViewModel.activeReportState.collectAsState()

    // Holds the ids of the chosen weld locations. The list's selection actions write it, and it is
    // cleared after a successful create.
    val selectedWeldLocations = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Null disables the create button. It is filled from the server's active report and is also
    // passed to ActivateReportAction.
    val selectedReportId = remember { mutableStateOf<Int?>(null) }
    // Defaults to today as yyyy-MM-dd but is free text, sent exactly as typed. It is also handed
    // to ActivateReportAction.
    val testDate = remember { mutableStateOf(DateUtils.createDateFormat("yyyy-MM-dd").format(Date())) }
    val showActivateReportDialog = remember { mutableStateOf(false) }
    val showTestMethodPicker = remember { mutableStateOf(false) }
    // Fetched once below. A failed call, an exception or a missing body all leave the picker
    // empty.
    val testMethods = remember { mutableStateOf<List<TestMethodItem>>(emptyList()) }
    // Holds the chosen test method identifiers as strings.
    val selectedTestMethods = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Remembered, so one action instance bound to equipmentId and componentId serves both the
    // first load and the reload after creation.
    val loadWeldLocations = remember { LoadWeldLocationsAction(ndtViewModel, equipmentId, componentId) }

    // Runs once on entry, in this order: start loading weld locations, ask for the active report,
    // then wait for the test methods inside the effect's coroutine.
    LaunchedEffect(kotlin.Unit) {
        loadWeldLocations()
        reportViewModel.getActiveReport()
        testMethods.value = try {
            apiService.getTestMethods().body()?.testMethods ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    // 服务器上已激活的报告即为当前报告
    LaunchedEffect(activeReportState) {
        (activeReportState as? ActiveReportState.Success)?.report?.let { selectedReportId.value = it.id }
    }
    // 记录创建后清空选择并刷新焊口（最近检验日期随之更新）
    LaunchedEffect(createRecordsState) {
        // The effect restarts only when the state value changes, so each new Success clears the
        // selection once. The state is not reset here.
        if (createRecordsState is CreateRecordsState.Success) {
            selectedWeldLocations.value = emptySet()
            loadWeldLocations()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("焊口检测") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only a Success active-report state gives a title; otherwise the not-activated text
            // shows.
            val activeReport = (activeReportState as? ActiveReportState.Success)?.report
            Text(activeReport?.let { "当前报告: ${it.title}" } ?: "未激活检验报告", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reports are requested on every open. The dialog shows a spinner for any state
                // other than Success or Error.
                OutlinedButton(onClick = {
                    reportViewModel.getInspectionReports()
                    showActivateReportDialog.value = true
                }) { Text("选择报告") }
                OutlinedButton(onClick = { showTestMethodPicker.value = true }) { Text("检测方法") }
            }
            // joinToString uses ", " as the separator, so methods A and B show as "A, B".
            if (selectedTestMethods.value.isNotEmpty()) Text("检测方法: ${selectedTestMethods.value.joinToString()}")
            OutlinedTextField(
                value = testDate.value,
                onValueChange = { testDate.value = it },
                label = { Text("检验日期") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The button needs a report, at least one weld location and no create in flight. Test
            // methods are not checked, so an empty method list can be sent. The label counts the
            // selection; for example, 3 selected shows (3).
            Button(
                onClick = {
                    selectedReportId.value?.let { reportId ->
                        ndtViewModel.createTestRecords(
                            inspectionReportId = reportId,
                            weldLocationIds = selectedWeldLocations.value.toList(),
                            testDate = testDate.value,
                            testMethods = selectedTestMethods.value.toList()
                        )
                    }
                },
                enabled = selectedReportId.value != null && selectedWeldLocations.value.isNotEmpty() &&
                    createRecordsState !is CreateRecordsState.Loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("创建检测记录 (${selectedWeldLocations.value.size})") }
            // Shows the result of the last create: either the number of records returned or the
            // error text.
            when (val state = createRecordsState) {
                is CreateRecordsState.Success -> Text("已创建 ${state.records.size} 条检测记录", color = MaterialTheme.colorScheme.primary)
                is CreateRecordsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                else -> {}
            }
            when (val state = weldLocationsState) {
                is NDTWeldLocationsState.Loading -> CircularProgressIndicator()
                is NDTWeldLocationsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                is NDTWeldLocationsState.Success -> {
                    if (state.weldLocations.isEmpty()) Text("暂无焊口")
                    // WeldLocationsListBuilder receives the loaded state, the selection and the
                    // NavController to build the list items.
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = WeldLocationsListBuilder(state, selectedWeldLocations, navController)
                    )
                }
                else -> {}
            }
        }
    }

    if (showActivateReportDialog.value) {
        // Tapping outside and the cancel button both use DismissActivateDialogAction, which is
        // given only the dialog flag, so closing without picking leaves selectedReportId as it
        // was.
        AlertDialog(
            onDismissRequest = DismissActivateDialogAction(showActivateReportDialog),
            title = { Text("选择检验报告") },
            text = {
                when (val state = reportsState) {
                    is InspectionReportsState.Success -> {
                        if (state.reports.isEmpty()) Text("暂无检验报告")
                        val reportKey = ReportItemsKey({ (it as InspectionReportItem).id }, state.reports)
                        LazyColumn(modifier = Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each report is keyed by its id through reportKey, with
                            // ReportItemsContentType as the content type.
                            items(state.reports.size, key = { reportKey(it)!! }, contentType = { ReportItemsContentType(state.reports[it]) }) { index ->
                                val report = state.reports[index]
                                // Clicking a card hands the report, together with the selected-id,
                                // date and dialog states, to ActivateReportAction.
                                Card(
                                    modifier = Modifier.fillMaxWidth().clickable(
                                        onClick = ActivateReportAction(reportViewModel, report, selectedReportId, testDate, showActivateReportDialog)
                                    )
                                ) { ReportItemCardContent(report, selectedReportId)(this) }
                            }
                        }
                    }
                    is InspectionReportsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    else -> CircularProgressIndicator()
                }
            },
            confirmButton = { TextButton(onClick = DismissActivateDialogAction(showActivateReportDialog)) { Text("取消") } }
        )
    }

    // The picker has no cancel. Both confirm and tapping outside run DismissTestMethodPicker, and
    // TestMethodListContent receives the selection state directly.
    if (showTestMethodPicker.value) {
        AlertDialog(
            onDismissRequest = DismissTestMethodPicker(showTestMethodPicker),
            title = { Text("选择检测方法") },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = TestMethodListContent(testMethods.value, selectedTestMethods)
                )
            },
            confirmButton = { TextButton(onClick = DismissTestMethodPicker(showTestMethodPicker)) { Text("确定") } }
        )
    }
}

/**
 * 点击焊口卡片：已选中则取消，否则加入选择（按 id）。
 */
internal class SelectWeldLocationAction(
    private val isSelected: Boolean,
    private val weldLocation: NDTWeldLocationItem,
    private val selectedWeldLocations: MutableState<Set<Int>>,
) : () -> Unit {
    /**
     * isSelected is fixed when the action is built, so the toggle follows the selection at that
     * moment. For example, id 5 with isSelected true turns {5, 7} into {7}, and with false it
     * turns {7} into {5, 7}. Sets are replaced rather than mutated, so the state write triggers
     * recomposition.
     */
    override fun invoke() {
        selectedWeldLocations.value =
            if (isSelected) selectedWeldLocations.value - weldLocation.id else selectedWeldLocations.value + weldLocation.id
    }
}
