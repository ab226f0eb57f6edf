/*
 * Decides whether to offer an app update by combining config settings with Play Store update
 * availability. checkUpdate reads the version limit and update type from config and builds an
 * optional or forced status with texts for the device language. It then emits that status each
 * time the Play check reports an update, and None otherwise. The built status is kept in a field
 * between calls.
 */
package com.solvotia.player.updatemanager

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
import com.solvotia.player.Config
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

class AppUpdateManager {
  /**
   * Set only when the update type is 1 or 2, so any other type reuses the status from an earlier
   * call, or None before any such call.
   */
  private var appUpdateStatus: AppUpdateStatus =
      AppUpdateStatus.None

  suspend fun checkUpdate(
      context: Context?,
      config: Config?,
  ): Flow<AppUpdateStatus> =
      channelFlow {
        // Any exception thrown during the check ends in a single None emission.
        try {
          // A missing config or missing setting ends the flow without emitting anything, unlike
          // the explicit None sent in the other cases.
          val appSettings =
              config?.appSettings
                  ?: run {
                    return@channelFlow
                  }
          val updateVersion =
              appSettings.update_version_limit_android
                  ?: run {
                    return@channelFlow
                  }

          // Builds with version code 2044 up to the configured limit look for updates
          if (2044 <= updateVersion.toInt()) {

            // A language code such as "en", used as the key into the title and body maps.
            val language = Locale.getDefault().language ?: "en"
            val updateType =
                appSettings.update_android
                    ?: run {
                      return@channelFlow
                    }

            when (updateType) {
              1 -> {
                appUpdateStatus =
                    AppUpdateStatus.OptionalUpdate(
                        title = getTitle(appSettings.update_title, language),
                        body = getBody(appSettings.update_body, language))
              }
              2 -> {
                appUpdateStatus =
                    AppUpdateStatus.ForcedUpdate(
                        title = getTitle(appSettings.force_update_title, language),
                        body = getBody(appSettings.force_update_body, language))
              }
            }

            updateAvailableInPlayStore(context).collect { updateAvailableInPlayStore ->
              if (updateAvailableInPlayStore) {
                send(appUpdateStatus)
              } else {
                send(AppUpdateStatus.None)
              }
            }
          } else {
            send(AppUpdateStatus.None)
          }
        } catch (e: Exception) {
          send(AppUpdateStatus.None)
        }
      }

  /**
   * Wraps the Play update-info task so that success sends true only for UPDATE_AVAILABLE and
   * failure sends false; awaitClose keeps the flow open until the collector cancels.
   */
  private fun updateAvailableInPlayStore(context: Context?): Flow<Boolean> = callbackFlow {
    val appUpdateManager = AppUpdateManagerFactory.create(context)
    val appUpdateInfoTask = appUpdateManager.appUpdateInfo

    appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
      try {
        GlobalScope.launch {
          trySend(appUpdateInfo.updateAvailability() == UPDATE_AVAILABLE)
        }
      } catch (e: ClosedSendChannelException) {

      }
    }
    appUpdateInfoTask.addOnFailureListener {
      GlobalScope.launch {
        try {
          trySend(false)
        } catch (e: ClosedSendChannelException) {

        }
      }
    }
    awaitClose { cancel() }
  }

  private fun getTitle(title: Map<String, String>?, locale: String): String {
    // A null map or a language with no entry both give an empty string, so a status can carry
    // blank text.
    return title?.getOrElse(locale) { "" } ?: ""
  }

  private fun getBody(body: Map<String, String>?, locale: String): String {
    return body?.getOrElse(locale) { "" } ?: ""
  }
}
