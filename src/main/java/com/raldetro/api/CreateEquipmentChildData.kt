package com.raldetro.api

/** 单个子设备（用于批量创建） */
data class CreateEquipmentChildData(
    val name: String,
    val code: String? = null,
    val category: String? = null,
    val description: String? = null,
    val location: String? = null,
    val status: String = "normal"
)
