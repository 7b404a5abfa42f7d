/*
 * Lists supervision plans and hosts an inline form for creating one. The floating button opens a
 * type dialog; picking standard, cycle or custom sets planType, which shows a card with name and
 * description fields, and for cycle plans also a unit picker. Selecting a unit triggers a fetch of
 * that unit's overdue components. Creation goes through SupervisionPlanViewModel; a Success create
 * state clears the form and resets both the create and overdue states. Units come from a separate
 * UnitsViewModel that is loaded once alongside the plans. All form state lives in remembered
 * MutableStates that are handed by reference to small handler objects.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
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
import com.raldetro.api.RetrofitClient
import com.raldetro.models.Unit
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.CreatePlanState
import com.raldetro.viewmodel.OverdueComponentsState
import com.raldetro.viewmodel.SupervisionPlanViewModel
import com.raldetro.viewmodel.SupervisionPlansState
import com.raldetro.viewmodel.UnitsState
import com.raldetro.viewmodel.UnitsViewModel

/**
 * 监督计划：计划列表；按类型新建计划，周期计划选择机组并查看其超期部件
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupervisionPlanListScreen(navController: NavController) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val apiService = remember { RetrofitClient.createApiService(preferencesManager) }
    // Each factory runs only when its view model is first created for this owner. Both view models
    // receive the same remembered apiService.
    val viewModel: SupervisionPlanViewModel = viewModel(
        factory = viewModelFactory { initializer { SupervisionPlanViewModel(apiService) } }
    )
    // UnitsViewModel supplies both the unit names on the form button and the contents of the unit
    // dialog.
    val unitsViewModel: UnitsViewModel = viewModel(factory = viewModelFactory { initializer { UnitsViewModel(apiService) } })
    // These four collected states drive all of the rendering below. Changes in any of them
    // recompose this function.
    val plansState by viewModel.plansState.collectAsState()
    val createPlanState by viewModel.createPlanState.collectAsState()
    val overdueComponentsState by viewModel.overdueComponentsState.collectAsState()
    val unitsState by unitsViewModel.unitsState.collectAsState()

    // This flag shows the type dialog while true; showUnitSelector does the same for the unit
    // dialog. Both start hidden.
    val showTypeChooser = remember { mutableStateOf(false) }
    // 新建计划的类型，null 表示尚未选择
    val planType = remember { mutableStateOf<String?>(null) }
    // Title and description are shared by every plan type, so switching type keeps whatever was
    // typed.
    val planTitle = remember { mutableStateOf("") }
    val planDescription = remember { mutableStateOf("") }
    // A null value means no unit is chosen. This state is also the key of the overdue-components
    // effect below.
    val selectedUnitId = remember { mutableStateOf<Int?>(null) }
    val showUnitSelector = remember { mutableStateOf(false) }

    // kotlin.Unit is written in full because the imported com.raldetro.models.Unit shadows the
    // standard Unit name in this file.
    LaunchedEffect(kotlin.Unit) {
        viewModel.getPlans()
        unitsViewModel.getUnits()
    }
    // The effect runs whenever the selected id changes. A null id fetches nothing, and choosing
    // the same id again does not refetch because the key has not changed.
    LaunchedEffect(selectedUnitId.value) {
        selectedUnitId.value?.let { viewModel.getOverdueComponents(it) }
    }
    // On Success it clears the form, which hides the card because planType becomes null. It then
    // resets the create state, which changes this effect's key, and the overdue state, so a stale
    // list does not show on the next cycle plan.
    LaunchedEffect(createPlanState) {
        if (createPlanState is CreatePlanState.Success) {
            planType.value = null
            planTitle.value = ""
            planDescription.value = ""
            selectedUnitId.value = null
            viewModel.resetCreatePlanState()
            viewModel.resetOverdueComponentsState()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("监督计划") },
                navigationIcon = { BackIconButton(navController).Content() }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showTypeChooser.value = true }) {
                Icon(Icons.Default.Add, contentDescription = "新建计划")
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 新建计划卡片：周期计划填写模板名称与描述并选择机组，其余类型填写名称与描述
            planType.value?.let { type ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Only the literal "cycle" gets the unit picker and the overdue list.
                    // "standard", "custom" and any other value use the plain name and description
                    // fields.
                    if (type == "cycle") {
                        // CyclePlanFieldsColumn returns a function, which is called at once with
                        // the Card's ColumnScope as its argument.
                        CyclePlanFieldsColumn(planTitle, planDescription)(this)
                        // The name is looked up in the loaded units. If the units are not loaded,
                        // no unit is chosen, or the id is missing from the list, unitName is null
                        // and the button asks for a choice.
                        val unitName = (unitsState as? UnitsState.Success)?.units?.firstOrNull { it.id == selectedUnitId.value }?.name
                        // The click handler is built from showUnitSelector, which controls the
                        // unit dialog at the end of this function.
                        OutlinedButton(onClick = ShowUnitSelectorOnClick(showUnitSelector), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                            Text(unitName?.let { "机组: $it" } ?: "选择机组")
                        }
                        // This shows the last overdue lookup. OverdueComponentsContent draws
                        // nothing for states other than Loading, Error and Success.
                        OverdueComponentsContent(overdueComponentsState)
                    } else {
                        // These are the non-cycle fields. They edit the same planTitle and
                        // planDescription states through handler objects.
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedTextField(
                                value = planTitle.value,
                                onValueChange = PlanTitleChangeHandler(planTitle),
                                label = { Text("计划名称") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Up to three lines are shown; maxLines does not cap the length of the
                            // text.
                            OutlinedTextField(
                                value = planDescription.value,
                                onValueChange = PlanDescriptionChangeHandler(planDescription),
                                label = { Text("计划描述") },
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 3
                            )
                        }
                    }
                    (createPlanState as? CreatePlanState.Error)?.let {
                        // The last create error stays under the fields until the create state
                        // changes.
                        Text(it.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                        // Cancel only hides the card. Title, description and the selected unit
                        // keep their values for the next type chosen.
                        TextButton(onClick = { planType.value = null }) { Text("取消") }
                        // Cycle plans use CreateCyclePlanOnClick with the title, unit and
                        // description states. Other types call createPlan directly and send a
                        // blank description as null, so "  " becomes null. The button is disabled
                        // while a create request is Loading.
                        TextButton(
                            onClick = if (type == "cycle") CreateCyclePlanOnClick(viewModel, planTitle, selectedUnitId, planDescription) else {
                                { viewModel.createPlan(title = planTitle.value, description = planDescription.value.ifBlank { null }, planType = type) }
                            },
                            enabled = createPlanState !is CreatePlanState.Loading
                        ) { Text("创建") }
                    }
                }
            }
            // The else branch draws nothing for any plan state other than these three.
            when (val state = plansState) {
                is SupervisionPlansState.Loading -> CircularProgressIndicator()
                is SupervisionPlansState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                is SupervisionPlansState.Success -> {
                    // The empty text is drawn in addition to the LazyColumn, which then simply has
                    // no items.
                    if (state.plans.isEmpty()) Text("暂无监督计划")
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keying by plan id keeps each item's identity when plans are added or
                        // reordered.
                        items(state.plans, key = { it.id }) { plan ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Text(plan.title, style = MaterialTheme.typography.titleMedium)
                                    // Null parts are dropped before joining. For example, type
                                    // "A", status null and unit "U" gives "A · U".
                                    Text(
                                        listOfNotNull(plan.planTypeDisplay, plan.statusDisplay, plan.unitName).joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // The description line appears only when the plan has one.
                                    plan.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // The dialog sits outside the Scaffold and exists only while the flag is true.
    if (showTypeChooser.value) {
        // choose is curried: choose("cycle") returns a click action that sets the type and closes
        // the dialog.
        val choose = { type: String -> { planType.value = type; showTypeChooser.value = false } }
        // Dismissing, or pressing the confirm button labelled cancel, only closes the dialog and
        // leaves planType unchanged.
        AlertDialog(
            onDismissRequest = { showTypeChooser.value = false },
            title = { Text("选择计划类型") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each wrapper receives the action from choose for its own type string.
                    OutlinedButton(onClick = StandardPlanOnClick(choose("standard")), modifier = Modifier.fillMaxWidth()) { Text("标准计划") }
                    OutlinedButton(onClick = CyclePlanOnClick(choose("cycle")), modifier = Modifier.fillMaxWidth()) { Text("周期计划") }
                    OutlinedButton(onClick = CustomPlanOnClick(choose("custom")), modifier = Modifier.fillMaxWidth()) { Text("自定义计划") }
                }
            },
            confirmButton = { TextButton(onClick = { showTypeChooser.value = false }) { Text("取消") } }
        )
    }

    // The confirm button only closes the dialog; it does not change selectedUnitId, which
    // UnitListContent receives.
    if (showUnitSelector.value) {
        AlertDialog(
            onDismissRequest = { showUnitSelector.value = false },
            title = { Text("选择机组") },
            text = {
                when (val state = unitsState) {
                    is UnitsState.Success -> LazyColumn(
                        modifier = Modifier.heightIn(max = 400.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = UnitListContent(state, selectedUnitId)
                    )
                    is UnitsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    else -> CircularProgressIndicator()
                }
            },
            confirmButton = { TextButton(onClick = { showUnitSelector.value = false }) { Text("确定") } }
        )
    }
}

/**
 * 所选机组中超过检验周期（或从未检测）的焊口
 */
@Composable
private fun OverdueComponentsContent(state: OverdueComponentsState) {
    // Horizontal padding lines this block up with the other contents of the card.
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Any state other than Loading, Error and Success leaves the column empty.
        when (state) {
            is OverdueComponentsState.Loading -> CircularProgressIndicator()
            is OverdueComponentsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            is OverdueComponentsState.Success -> {
                // The count is the size of the returned list, which is not limited by the 200dp
                // height below.
                Text("超期部件: ${state.items.size}", style = MaterialTheme.typography.titleSmall)
                // The 200dp cap makes a long overdue list scroll inside the card instead of
                // pushing the plan list down.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    // Null name parts are skipped, and a null daysOverdue reads as never
                    // inspected. For example, equipment "E", component "C", a null location and 12
                    // days gives "E C: 超期 12 天".
                    items(state.items) { item ->
                        Text(
                            listOfNotNull(item.equipmentName, item.componentName, item.weldLocationDisplay).joinToString(" ") +
                                ": " + (item.daysOverdue?.let { "超期 $it 天" } ?: "从未检测"),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            else -> {}
        }
    }
}

/**
 * 点击机组卡片即选中该机组。
 */
internal class UnitClickAction(
    private val unit: Unit,
    private val selectedUnitId: MutableState<Int?>,
) : () -> kotlin.Unit {
    /**
     * Used as a () -> kotlin.Unit, it writes this unit's id into the shared selection state. The
     * overdue-components effect keyed on that state then reacts.
     */
    override fun invoke() {
        selectedUnitId.value = unit.id
    }
}
