/*
 * A Gson-mapped pair of a key string and a value string.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Flashvar(
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String
) : Serializable
