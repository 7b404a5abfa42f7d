/*
 * One spec's id, name and string value, plus a unit that may be null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class CategorySpecValue(
    @SerializedName("spec_id") val specId: Int,
    @SerializedName("spec_name") val specName: String,
    @SerializedName("spec_unit") val specUnit: String?,
    val value: String
)
