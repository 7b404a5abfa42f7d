package com.raldetro.api

/** 批量创建设备规格请求体 */
data class CreateEquipmentSpecRequest(
    val specs: List<CreateSpecItem>
)
