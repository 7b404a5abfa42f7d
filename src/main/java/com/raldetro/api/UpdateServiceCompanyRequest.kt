package com.raldetro.api

import com.google.gson.annotations.SerializedName

// Modèle pour la requête de mise à jour d'une société de service
data class UpdateServiceCompanyRequest(
    @SerializedName("expiry_date")
    val expiryDate: String? = null,
    val description: String? = null
)
