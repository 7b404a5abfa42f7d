/*
 * Records the edit switch state under "edit"; a key never set here is saved as false.
 */
package com.raldetro.ui.screens

/**
 * Edit Switch onCheckedChange.
 */
internal class DepartmentPermissionEditChange(
    private val featurePermissions: MutableMap<String, Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        featurePermissions["edit"] = checked
    }
}
