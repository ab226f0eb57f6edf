/*
 * Gson-mapped media description: a required media type, plus an optional entry id, a thumbnail url
 * and a live flag kept as a string.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaData(
    @SerializedName("mediaType") val mediaType: String,
    @SerializedName("entryId") val entryId: String?,
    @SerializedName("thumbnailUrl") val thumbnailUrl: String?,
    @SerializedName("isLiveUrl") val isLiveUrl: String?
) : Serializable
