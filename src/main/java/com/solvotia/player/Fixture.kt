/*
 * Wraps a list of FixtureElement with the total, limit and offset values that Gson reads from
 * JSON. Of these, only total can be reassigned after construction.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

data class Fixture (
    @SerializedName("total")
    var total: Long,

    @SerializedName("limit")
    val limit: Long,

    @SerializedName("offset")
    val offset: Long,

    @SerializedName("fixtures")
    val fixtures: ArrayList<FixtureElement>
): Serializable {

}
