/*
 * Receives the alarm broadcast and does no work of its own: the intent goes straight to
 * NotificationService's work queue, so onReceive returns quickly.
 */
package com.solvotia.player.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fired by the alarm that Utils.scheduleNotification sets; the alarm's intent, with its extras,
 * becomes NotificationService's work.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationService.enqueueWork(context, intent)
    }
}
