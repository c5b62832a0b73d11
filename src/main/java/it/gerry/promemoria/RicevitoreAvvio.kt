/*
 * Reschedules every alarm when a system broadcast arrives. A time, time zone or exact-alarm
 * permission change forces a full recalculation, while other actions such as boot recompute only
 * stale or overdue alarms.
 */
package it.gerry.promemoria

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Dopo riavvio, cambio data/ora o di fuso, rimette in coda le sveglie. */
class RicevitoreAvvio : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val cambioAttesi = setOf(
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
        )
        Pianificatore.riprogrammaTutto(c, forza = intent.action in cambioAttesi)
    }
}
