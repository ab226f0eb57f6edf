/*
 * Carries a media entry's type, id, status and thumbnail URL, read by Gson from JSON keys of the
 * same names, and is Serializable so it can go in Intent extras.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaDataAnywhere (
@SerializedName("mediaType"                  ) val mediaType                  : String,
@SerializedName("entryId"                    ) val entryId                    : String,
@SerializedName("entryStatus"                ) val entryStatus                : String,
@SerializedName("thumbnailUrl"               ) val thumbnailUrl               : String
) : Serializable
