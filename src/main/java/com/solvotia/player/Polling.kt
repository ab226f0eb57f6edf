/*
 * Gson-mapped, serializable polling settings: whether content is live and a polling frequency.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Polling(

    @SerializedName("isLive")
    val isLive: Boolean,

    @SerializedName("pollingFrequency")
    val pollingFrequency: Long

) : Serializable
