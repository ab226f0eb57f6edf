/*
 * Holds a Gson-mapped reply with a status, KSession string, message, timestamp and FanCode;
 * implementing Serializable lets instances go through Java serialization.
 */
package com.solvotia.player.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class KSRequest(
    @SerializedName("Status")
    val status: Int?,
    @SerializedName("KSession")
    val kSession: String?,
    @SerializedName("Message")
    val message: String?,
    @SerializedName("Timestamp")
    val Timestamp: String?,
    @SerializedName("FanCode")
    val fanCode: Long?
) : Serializable
