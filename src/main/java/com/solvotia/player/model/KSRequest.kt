package com.solvotia.player.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Java Serializable, so added fields must be serializable too; missing JSON keys give null.
 */
data class KSRequest(
    @SerializedName("Status")
    val Status: Int?,
    @SerializedName("KSession")
    val KSession: String?,
    @SerializedName("Message")
    val Message: String?,
    @SerializedName("Timestamp")
    val Timestamp: String?,
    @SerializedName("FanCode")
    val FanCode: Long?
) : Serializable
