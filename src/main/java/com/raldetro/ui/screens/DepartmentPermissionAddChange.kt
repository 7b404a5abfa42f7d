/*
 * Records the add switch state under "add", which DepartmentPermissionsSave reads, overwriting any
 * earlier value.
 */
package com.raldetro.ui.screens

/**
 * Add Switch onCheckedChange.
 */
internal class DepartmentPermissionAddChange(
    private val featurePermissions: MutableMap<String, Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        featurePermissions["add"] = checked
    }
}
