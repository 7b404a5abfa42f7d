/*
 * Describes one equipment photo parsed from JSON; the file URL, thumbnail URL and taken-at values
 * are nullable, so callers must handle their absence.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class EquipmentPhotoItem(
    val id: Int,
    val name: String,
    @SerializedName("file_url") val fileUrl: String?,
    @SerializedName("thumbnail_url") val thumbnailUrl: String?,
    @SerializedName("taken_at") val takenAt: String?,
    val description: String?,
    @SerializedName("created_at") val createdAt: String
)
