package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Requête pour mettre à jour le statut de traitement d'un flux
 */
data class UpdateFeedProcessStatusRequest(
    @SerializedName("process_status")
    val processStatus: String
)
