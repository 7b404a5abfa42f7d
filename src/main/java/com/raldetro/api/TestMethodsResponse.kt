/*
 * API reply with a success flag, optional message, and test methods read from the "test_methods"
 * key.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class TestMethodsResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("test_methods") val testMethods: List<TestMethodItem>? = null
)
