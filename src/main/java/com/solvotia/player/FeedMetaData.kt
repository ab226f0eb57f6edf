/*
 * Holds feed metadata read from JSON by Gson; description is typed Any? so any JSON value fits,
 * and it defaults to null.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FeedMetaData (
    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("title")
    val title: String,

    @SerializedName("description")
    val description: Any? = null,

    @SerializedName("target")
    val target: String
): Serializable
