/*
 * Reply listing components, where active_component_id from JSON fills activeComponentId and may be
 * null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class ComponentsResponse(
    val success: Boolean,
    val message: String? = null,
    val components: List<ComponentItem>? = null,
    @SerializedName("active_component_id") val activeComponentId: Int? = null
)
