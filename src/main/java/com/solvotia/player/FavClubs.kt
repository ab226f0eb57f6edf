/*
 * Gson-mapped favourite clubs of one user: the numeric uid and a nullable list of club id and name
 * pairs.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FavClubs(
    @SerializedName("uid") val uid: Long,
    @SerializedName("fav_clubs") val fav_clubs: List<FavClub>?
) : Serializable

data class FavClub(
    @SerializedName("club_id") val club_id: String,
    @SerializedName("club_name") val club_name: String
) : Serializable
