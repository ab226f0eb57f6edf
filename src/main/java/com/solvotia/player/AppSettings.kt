/*
 * Holds the app's configuration as read from JSON by Gson. Each SerializedName ties a JSON key to
 * a property, so keys such as "UIConfigID" or "hero_page_size" land on differently spelled Kotlin
 * names. Nullable types mark settings the JSON may omit, such as the update prompts and the cast
 * flag.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills fields by reflection, not through this constructor, so a non-null property whose key
 * is missing can still hold null at runtime. Java serialization of an instance also needs the
 * AppSection and Partner elements to be serializable.
 */
data class AppSettings(
    @SerializedName("appSections")
    val appSections: List<AppSection>,
    @SerializedName("enableFixturesStatusCheck")
    val enableFixturesStatusCheck: Boolean?,
    @SerializedName("mpEndPoint")
    val mpEndPoint: String,
    @SerializedName("UIConfigID")
    val uiConfigID: String,
    @SerializedName("UIConfigID_fixtures")
    val uiConfigID_fixtures: String,
    @SerializedName("partnerID")
    val partnerID: String,
    @SerializedName("enableCast")
    val enableCast: Boolean?,
    @SerializedName("hero_page_size")
    val heroPageSize: Int?,
    @SerializedName("subscribe")
    val subscribe: String,
    @SerializedName("forgotPassword")
    val forgotPassword: String,
    @SerializedName("upgrade")
    val upgrade: String,
    @SerializedName("update_title")
    val update_title: Map<String,String>?,
    @SerializedName("force_update_title")
    val force_update_title: Map<String,String>?,
    @SerializedName("update_body")
    val update_body: Map<String,String>?,
    @SerializedName("force_update_body")
    val force_update_body: Map<String,String>?,
    @SerializedName("update_android")
    val update_android: Int?,
    @SerializedName("update_version_limit_android")
    val update_version_limit_android: String?,
    @SerializedName("partners")
    val partners: List<Partner>,
    @SerializedName("topBarLogoURL")
    val topBarLogoURL: String,
    @SerializedName("getUserFavTeamUrl")
    val getUserFavTeamUrl: String?,
    @SerializedName("setUserFavTeamUrl")
    val setUserFavTeamUrl: String?,
    @SerializedName("getUserFanCodeUrl")
    val getUserFanCodeUrl: String?,
    @SerializedName("getKsUrl")
    val getKsUrl: String?,
    @SerializedName("in_app_message")
    val in_app_message: Boolean?,
    @SerializedName("in_app_message_text")
    val in_app_message_text: String?,
    @SerializedName("my_data_url")
    val myDataUrl: String,
    @SerializedName("delete_account_url")
    val deleteAccountUrl: String
): Serializable
