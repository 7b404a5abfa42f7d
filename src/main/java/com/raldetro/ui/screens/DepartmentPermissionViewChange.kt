/*
 * Records the view switch state under "view", which DepartmentPermissionsSave sends for every
 * feature, defaulting to false.
 */
package com.raldetro.ui.screens

/**
 * View Switch onCheckedChange.
 */
internal class DepartmentPermissionViewChange(
    private val featurePermissions: MutableMap<String, Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        featurePermissions["view"] = checked
    }
}
