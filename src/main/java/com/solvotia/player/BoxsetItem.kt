/*
 * Gson-mapped boxset entry holding a name, image URLs and the feed URL for its videos.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BoxsetItem(
    @SerializedName("name")
    val name: String,
    @SerializedName("images")
    val images: List<String>,
    @SerializedName("feedURL")
    val feedURL: String
): Serializable
