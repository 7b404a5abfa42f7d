package com.raldetro.api

/** 批量创建子设备请求体 */
data class CreateEquipmentChildrenRequest(
    val children: List<CreateEquipmentChildData>
)
