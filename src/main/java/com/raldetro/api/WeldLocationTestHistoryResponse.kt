/*
 * Wraps one weld location and its nondestructive test records, with a success flag and an optional
 * message.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class WeldLocationTestHistoryResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("weld_location")
    val weldLocation: NDTWeldLocationItem? = null,
    @SerializedName("test_records")
    val testRecords: List<NondestructiveTestRecordItem>? = null
)
