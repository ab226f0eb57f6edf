/*
 * Holds one fixture as parsed from JSON, with each property bound to its key by SerializedName.
 * Ids, flags, names and dates (kept as raw strings) are non-null, while the nested teams,
 * competition, season, stadium and location are nullable.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Season, stadium and location reuse Competition. mediaData is nullable but has no default, so
 * Kotlin callers must pass it, unlike the fields that default to null.
 */
data class FixtureElement(

    @SerializedName("id") val id: Long,
    @SerializedName("type") val type: String,
    @SerializedName("partnerID") val partnerID: Long,
    @SerializedName("featured") val featured: Boolean,
    @SerializedName("postponed") val postponed: Boolean,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("thumbnail") val thumbnail: String,
    @SerializedName("startDate") val startDate: String,
    @SerializedName("endDate") val endDate: String,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("updatedAt") val updatedAt: String,
    @SerializedName("externalIDS") val externalIDS: ExternalIDS? = null,
    @SerializedName("season") val season: Competition? = null,
    @SerializedName("competition") val competition: Competition? = null,
    @SerializedName("homeTeam") val homeTeam: Team? = null,
    @SerializedName("awayTeam") val awayTeam: Team? = null,
    @SerializedName("stadium") val stadium: Competition? = null,
    @SerializedName("mediaData") val mediaData: ArrayList<MediaData>?,
    @SerializedName("eventType") val eventType: String? = null,
    @SerializedName("location") val location: Competition? = null

) : Serializable
