/*
 * Company record read through Gson, where the JSON key member_count fills memberCount, which
 * defaults to zero only when a Kotlin call omits it.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class Company(
    val id: Int,
    val name: String,
    val description: String?,
    val address: String?,
    val phone: String?,
    val email: String?,
    val website: String?,
    @SerializedName("member_count")
    val memberCount: Int? = 0
)
