/*
 * Gson maps the Status, Message, Timestamp and FanCode keys of a reply into these nullable fields,
 * with FanCode read as a Long.
 */
package com.solvotia.player.model

import com.google.gson.annotations.SerializedName

data class UpgradeAccount(
    @SerializedName("Status")
    val status: Int?,
    @SerializedName("Message")
    val message: String?,
    @SerializedName("Timestamp")
    val Timestamp: String?,
    @SerializedName("FanCode")
    val fanCode: Long?
)
