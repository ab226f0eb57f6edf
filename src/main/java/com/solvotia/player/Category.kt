/*
 * Gson-mapped, serializable category pairing a display name with its filter key.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Category(
    @SerializedName("name")
    val name: String,
    @SerializedName("key_filter")
    val key_filter: String): Serializable
