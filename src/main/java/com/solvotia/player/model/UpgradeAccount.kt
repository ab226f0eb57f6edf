package com.solvotia.player.model

import com.google.gson.annotations.SerializedName

/**
 * FanCode is a Long, so values beyond Int range fit; absent keys give null.
 */
data class UpgradeAccount(
    @SerializedName("Status")
    val Status: Int?,
    @SerializedName("Message")
    val Message: String?,
    @SerializedName("Timestamp")
    val Timestamp: String?,
    @SerializedName("FanCode")
    val FanCode: Long?
)
