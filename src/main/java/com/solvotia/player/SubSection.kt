/*
 * Describes one subsection of an app section as read from JSON by Gson, carrying its feeds and
 * optional category filters.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A null visible counts as visible on the team filter screen, and filters may be absent.
 */
data class SubSection(
    @SerializedName("visible") val visible: Boolean?,
    @SerializedName("name") val name: String,
    @SerializedName("id") val id: Int,
    @SerializedName("slug") val slug: String,
    @SerializedName("shortname") val shortname: String,
    @SerializedName("search_competition_key") val search_competition_key: String,
    @SerializedName("logo") val logo: String,
    @SerializedName("searchURL") val searchURL: String,
    @SerializedName("feeds") val feeds: List<Feed>,
    @SerializedName("filters") val filters: List<CategoryFilter>?,
) : Serializable
