/*
 * Groups an item id with its media, metadata and publication data, bound to JSON keys and
 * Serializable so it can travel in an Intent.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ItemData(
    @SerializedName("id") val id: String,
    @SerializedName("mediaData") val mediaData: MediaDataAnywhere,
    @SerializedName("metaData") val metaData: MetaData,
    @SerializedName("publicationData") val publicationData: PublicationData
): Serializable
