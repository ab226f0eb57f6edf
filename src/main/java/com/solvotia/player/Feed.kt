/*
 * Holds one feed's name, URL and FeedType, read from JSON by Gson and Serializable.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Feed (
    @SerializedName("feedName")
    val feedName: String,

    @SerializedName("feedURL")
    val feedURL: String,

    @SerializedName("feedType")
    val feedType: FeedType
): Serializable
