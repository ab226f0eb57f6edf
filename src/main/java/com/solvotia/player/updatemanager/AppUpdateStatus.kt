/*
 * Results of the update check: no update, or an optional or forced update with title and body.
 */
package com.solvotia.player.updatemanager

sealed class AppUpdateStatus {
  object None : AppUpdateStatus()

  class OptionalUpdate(
      val title: String,
      val body: String,
  ) : AppUpdateStatus()

  class ForcedUpdate(
      val title: String,
      val body: String,
  ) : AppUpdateStatus()
}
