/*
 * Holds the string constants used as analytics event names and parameter keys, so callers such as
 * the Analytics helpers share one spelling for each.
 */
package com.solvotia.player.analytics

/**
 * Values ending in an underscore read as prefixes; live_match_page_all below is built by appending
 * "match_page_all" to kLiveTab.
 */
const val kBoxsets = "boxsets_"
const val kLiveTab = "live_"
const val kScores = "scores_"
const val kVideos = "videos_"


const val kContactUs = "contact_us"
const val kLoginError = "login_error"
const val kUpgradeUserError = "upgrade_user_error"
const val kHomePage = "homepage_"
const val klegalCookiePolicy =  "legal_cookie_policy"
const val kLegalPrivacyANDPolicy =  "legal_privacy_policy"
const val kLegalTCS =  "legal_tcs"

const val kLiveDrawerPlayback = "live_drawer_playback"
const val kLiveSection = "live_section"

const val kLogoutError = "logout_error"
const val kMyFavourites = "my_favourites"
const val kMyTeams = "my_teams_selector"
const val kMyProfile = "my_profile"
const val kRateUS = "rate_us"
const val kSettings = "settings"
const val kScoresOpen = "scores_open"
const val kScoresClose = "scores_close"
const val kTextSearch = "text_search"
const val kUpgradeUserGeneralError="upgrade_user_general_error"
const val kVideoSearchResults = "video_search_results"

const val kDidOptToRate="did_opt_to_rate"
const val kNoInternetConnection="no_internet_connection"
const val kConfigVersion="config_version"
const val kVideoCompletion="video_completion"
const val kBoxsetsAll="boxsets_all"
const val kTeamHighlightsAll = "team_boxsets_all"
const val kHeroBanner = "hero_banner"

const val kGetKSError="get_ks_error"
const val kOnBoardingSignInSignUp="onboarding_sign_in_sign_up"
const val kOnBoardingApps="onboarding_apps"
const val kGetKSOK="get_ks_ok"
const val kDeepLinkNotFound="deeplink_not_found"
/**
 * The name differs from the value: code using this constant sends "disconnect_cast".
 */
const val kRefreshCastLayerNotification="disconnect_cast"
const val kDownloadAppSettingsError="download_app_settings_error"
const val kDeepLinkLunchApp="deep_link_lunch_app"
const val kButtonInteraction="button_interaction"
const val kVideoInteraction="video_interaction"
const val kGetKSGeneralError="get_ks_failed"
/**
 * Unlike its neighbours, this value carries an "af_" prefix, like af_SignUp and af_Upgrade below.
 */
const val kVideoStart="af_video_start"
const val kDeepLinkLogin="deep_link_login"
const val kCastSuccess="cast_success"
const val kTeamHighlights="team_boxsets_"
/**
 * The account-deletion helpers in Analytics pass this as the event name, not as a parameter.
 */
const val kUserAccountDeletion="user_account_deletion"
const val kUserAccountDeletionFailed="user_account_deletion_failed"
/**
 * Analytics uses this as a Bundle parameter key rather than an event name; the upper-case "ID" is
 * part of the key as sent.
 */
const val kUserLoginId="user_login_ID"
const val kUserLocation="user_location"
const val kCastDisconnectSuccess="cast_disconnect_success"
const val kFaqs="faqs"
const val kOnBoardingSignUp="onboarding_sign_up"
const val kOnBoardingContinue="onboarding_continue"
const val kOnBoardingSignIn="onboarding_sign_in"
const val kDidOptToRemindLater="did_opt_to_remind_later"
const val kCastDisconnectFailed="cast_disconnect_failed"
const val kCastError="cast_error"
const val kDeepLinkSignup="deep_link_signup"
const val kDeepLinkOpened="deeplink_opened"
const val kDidDeclineToRateUsAlert="did_decline_to_rate_us_alert"
const val kDownloadAppSettingsOK="download_app_settings_ok"

const val kDidDisplayRateUsAlert="did_display_rate_us_alert"
/**
 * Sign-up and upgrade each have a ga_ and an af_ constant with different values; sign-in has only
 * a ga_ one.
 */
const val ga_user_upgrade = "user_upgrade"

const val ga_user_signup = "user_signup"
const val ga_user_signin = "user_signin"
const val af_SignUp = "af_user_signup"
const val af_Upgrade = "af_user_upgrade"


/**
 * Built at compile time from kLiveTab, so it reads "live_match_page_all" and follows any change to
 * kLiveTab.
 */
const val live_match_page_all = "${kLiveTab}match_page_all"
const val fixture_event_page_all = "fixture_event_page_all"
