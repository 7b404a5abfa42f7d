/*
 * Callback that takes a new inspection cycle and full inspection period for one equipment item and
 * sends both to the API on an IO coroutine. Only on a successful response does it call
 * updateParentEquipmentCycle on the main thread. The settings dialog state is cleared at once,
 * before the request finishes.
 */
package com.raldetro.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.raldetro.api.ApiService
import com.raldetro.api.UpdateEquipmentRequest
import com.raldetro.models.Equipment
import com.raldetro.viewmodel.EquipmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WeldLocationEquipmentsCycleUpdater(
    private val apiService: ApiService,
    private val eq: Equipment,
    private val parentEquipmentId: Int?,
    private val equipmentViewModel: EquipmentViewModel,
    private val showSettingsDialog: MutableState<Equipment?>
) : (Int?, Int?) -> Unit {
    override fun invoke(cycleMonths: Int?, fullPeriod: Int?) {
        // A fresh scope is created per call and is tied to no screen lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Only the two cycle fields are sent; all other fields keep their defaults
                val request = UpdateEquipmentRequest(
                    inspectionCycleMonths = cycleMonths,
                    fullInspectionPeriodMonths = fullPeriod
                )
                val resp = apiService.updateEquipment(eq.id, request)
                // Non-successful responses are ignored without logging.
                if (resp.isSuccessful) {
                    withContext(Dispatchers.Main) {
                        updateParentEquipmentCycle(parentEquipmentId, equipmentViewModel)
                    }
                }
            } catch (e: Exception) {
                Log.e("WeldLocation", "更新检测周期失败", e)
            }
        }
        showSettingsDialog.value = null
    }
}
