/*
 * Holds a content item's title, body, duration and several string lists as parsed by Gson, and is
 * Serializable so it can go in Intent extras.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson sets fields by reflection, so a missing key can leave a list declared non-null as null;
 * VideoDuration is the one key with a capital letter.
 */
data class MetaData (
    @SerializedName("body"              ) val body              : String? = null,
    @SerializedName("corecategories"    ) val corecategories    : List<String>,
    @SerializedName("teams"             ) val teams             : List<String>,
    @SerializedName("tvshowcategories"  ) val tvshowcategories  : List<String>,
    @SerializedName("VideoDuration"     ) val videoDuration     : Long,
    @SerializedName("people"            ) val people            : List<String>,
    @SerializedName("title"             ) val title             : String?,
    @SerializedName("contenttags"       ) val contenttags       : List<String>,
    @SerializedName("tags"              ) val tags              : List<String>
) : Serializable
