/*
 * Gson-mapped, serializable boxset feed: a name plus its boxset items.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BoxsetFeed(
    @SerializedName("name")
    val name: String,
    @SerializedName("items")
    val boxsetItems: List<BoxsetItem>): Serializable
