/*
 * Gson-mapped, Serializable filter category with a display name, an optional icon name and an
 * optional list of filters.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CategoryFilter(
    @SerializedName("name") val name: String,
    @SerializedName("icon_name") val icon_name: String?,
    @SerializedName("filter_list") var filter_list: List<SingleFilter>?
) : Serializable
