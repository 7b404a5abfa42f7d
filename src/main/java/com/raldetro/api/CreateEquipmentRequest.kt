/*
 * Holds the fields sent to create one equipment entry.
 */
package com.raldetro.api

/**
 * Only name must be given; any optional field left out stays null.
 */
data class CreateEquipmentRequest(
    val name: String,
    val code: String? = null,
    val category: String? = null,
    val description: String? = null,
    val location: String? = null,
    val status: String? = null,
    /** 单位/机构 ID，可选 */
    val unit: Int? = null,
    /** 上级设备 ID，可选 */
    val parent: Int? = null
)
