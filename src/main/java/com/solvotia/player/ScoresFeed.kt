/*
 * Gson-mapped scores feed entry; the JSON key "image" fills logo and "url" fills searchURL, so
 * renaming these properties keeps the wire format.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ScoresFeed(

    @SerializedName("openAutomatically")
    val openAutomatically: Boolean,

    @SerializedName("name")
    val name: String,

    @SerializedName("image")
    val logo: String,

    @SerializedName("url")
    val searchURL: String

) : Serializable
