/*
 * Gson-mapped feed model pairing its metadata with a list of sections, Java-serializable.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Anywhere(
    @SerializedName("feedMetaData")
    val feedMetaData: FeedMetaData,
    @SerializedName("sections")
    val sections: List<Section>
): Serializable
