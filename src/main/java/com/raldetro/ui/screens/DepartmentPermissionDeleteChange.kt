/*
 * Records the delete switch state under "delete"; DepartmentPermissionsSave skips this key for
 * company_info and permission.
 */
package com.raldetro.ui.screens

/**
 * Delete Switch onCheckedChange.
 */
internal class DepartmentPermissionDeleteChange(
    private val featurePermissions: MutableMap<String, Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        featurePermissions["delete"] = checked
    }
}
