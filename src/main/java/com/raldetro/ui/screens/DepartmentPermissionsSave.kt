package com.raldetro.ui.screens

import com.raldetro.viewmodel.SystemViewModel

/**
 * Mentés gomb — összegyűjti az engedélyeket és átadja őket a view modelnek.
 */
internal class DepartmentPermissionsSave(
    private val systemViewModel: SystemViewModel,
    private val departmentId: Int,
    private val onDismiss: () -> Unit,
    private val features: androidx.compose.runtime.MutableState<List<com.raldetro.models.FeaturePermission>>,
    private val permissionStates: Map<String, Map<String, Boolean>>,
) : () -> Unit {

    override fun invoke() {
        // Only the features in that list are sent; a missing feature or key defaults to false.
        val featuresData = features.value.map { feature ->
            val featurePermissions: Map<String, Boolean> = permissionStates[feature.code] ?: emptyMap()
            val permissionsMap = mutableMapOf<String, Boolean>()
            permissionsMap["view"] = featurePermissions["view"] ?: false
            permissionsMap["edit"] = featurePermissions["edit"] ?: false
            // company_info és permission funkciókhoz nincs add/delete
            if (feature.code != "company_info" && feature.code != "permission") {
                permissionsMap["add"] = featurePermissions["add"] ?: false
                permissionsMap["delete"] = featurePermissions["delete"] ?: false
            }
            com.raldetro.api.FeaturePermissionData(
                feature.code,
                permissionsMap.toMap()
            )
        }
        systemViewModel.updateDepartmentPermissions(departmentId, featuresData)
        // Runs after the update call; if that throws, the dialog stays open.
        onDismiss()
    }
}
