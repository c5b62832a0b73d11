/*
 * Works out the next ring time of each stored alarm from its time of day, weekday bitmask,
 * explicit dates and skip lists, and hands it to AlarmManager as a one-shot broadcast to
 * RicevitoreSveglia. Every scheduling path ends in programma, which records the planned instant
 * with Archivio.salvaProssima. riprogrammaTutto later compares that record with Archivio.suonata
 * to tell pending, overdue and already played alarms apart. Snoozes use keys starting with
 * PREFISSO_RINVIO and are kept in a separate list, so removing, skipping or silencing an alarm
 * must also cancel its snooze.
 */
package it.gerry.promemoria

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.min

/** Calcola le prossime sveglie e le mette in coda al sistema. */
object Pianificatore {

    const val PREFISSO_RINVIO = "rinvio_"
    const val CHIAVE_PROVA = "prova"
    /**
     * Recovery window of two hours (7,200,000 ms). An alarm missed by no more than this is still
     * played when alarms are rescheduled.
     */
    private const val RECUPERO_MS = 2 * 60 * 60 * 1000L
    /**
     * Upper bound for a pause: 31 days, or 2,678,400,000 ms.
     */
    private const val PAUSA_MASSIMA_MS = 31L * 24 * 60 * 60 * 1000

    // Le chiavi che servono all'allarme per riconoscere se stesso.
    const val EXTRA_CHIAVE = "chiave"
    const val EXTRA_ORARIO = "orario"
    const val EXTRA_PREVISTO = "previsto"   // non va perso se ritardiamo
    const val EXTRA_GIORNALIERA = "giornaliera"

    /** Vero se si possono programmare sveglie precise. */
    fun puoSvegliePrecise(c: Context): Boolean {
        // Before Android 12 exact alarms need no special permission, so they are always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    }

    /**
     * Cerca il prossimo giorno in cui suonare.
     * I bit: lunedì = 1, martedì = 2, ... domenica = 64.
     */
    fun prossimoMomento(
        orario: String,
        giorni: Int,
        adesso: Long,
        saltato: LocalDate? = null,
        date: List<String> = emptyList(),
        salta: List<String> = emptyList(),
    ): Long? {
        // Niente giorni della settimana e niente date: non suonerà mai.
        if (giorni and 0b1111111 == 0 && date.isEmpty()) return null
        val zona = ZoneId.systemDefault()
        val ora = LocalTime.parse(orario)
        // The search starts from today in the system zone, so a time later today can still be
        // chosen.
        var giorno = Instant.ofEpochMilli(adesso).atZone(zona).toLocalDate()

        // Guardiamo un anno avanti: copre qualsiasi ricorrenza settimanale.
        repeat(370) {
            // ZonedDateTime.of moves a time that falls in a daylight-saving gap forward, so a
            // candidate always exists for every day.
            val scatto = ZonedDateTime.of(giorno, ora, zona).toInstant().toEpochMilli()
            val iso = giorno.toString()
            // Tocca al suo giorno della settimana (e non saltato dall'utente)...
            val perSettimana = giorni and bit(giorno) != 0 && iso !in salta
            // ...oppure è una data esplicita, e le date scavalcano sia i
            // giorni sia i salti della settimana.
            val aData = iso in date
            // Example: a Monday-only alarm (giorni = 1) at 07:00, asked on Monday at 08:00.
            // Today's 07:00 is not after adesso, so the loop moves on day by day and returns the
            // next Monday at 07:00. An explicit date still loses to saltato.
            if (scatto > adesso && (perSettimana || aData) && giorno != saltato) return scatto
            giorno = giorno.plusDays(1)
        }
        // Reached only when no day in the 370 checked qualifies, for example when only past dates
        // are listed.
        return null
    }

    /** Il prossimo suono di una sveglia rispettando i salti di oggi. */
    fun prossimaDi(c: Context, s: Sveglia, adesso: Long): Long? = prossimoMomento(
        s.orario,
        s.giorni,
        adesso,
        if (saltatoOggi(c, s.orario)) oggi() else null,
        s.date,
        s.salta,
    )

    private fun oggi(): LocalDate = LocalDate.now(ZoneId.systemDefault())

    /**
     * Returns the stored skip day only if it parses and is not before today. A stale or malformed
     * value counts as no skip.
     */
    fun giornoSaltato(c: Context, orario: String): LocalDate? {
        val salvato = Archivio.giornoSaltato(c, orario) ?: return null
        val data = runCatching { LocalDate.parse(salvato) }.getOrNull() ?: return null
        if (data.isBefore(oggi())) return null
        return data
    }

    /** Una sveglia saltata da oggi si riaccende da sola domani. */
    private fun segnatoOggi(c: Context, orario: String) = giornoSaltato(c, orario) == oggi()

    /** Silenziata il tempo di una cura: resta un giorno solo, oggi. */
    fun silenziatoOggi(c: Context, orario: String) =
        Archivio.giornoSilenziato(c, orario) == oggi().toString()

    /** Taciuta oggi, qualunque sia il modo. */
    fun saltatoOggi(c: Context, orario: String) =
        segnatoOggi(c, orario) || silenziatoOggi(c, orario)

    /** In pausa finché il termine salvato non è passato. */
    fun inPausa(c: Context, adesso: Long = System.currentTimeMillis()) =
        Archivio.pausaFino(c) > adesso

    /** Mette in pausa fino al termine dato. */
    fun pausa(c: Context, fino: Long) {
        val adesso = System.currentTimeMillis()
        // Un termine già passato toglie la pausa; al più dura PAUSA_MASSIMA_MS.
        Archivio.salvaPausaFino(c, if (fino <= adesso) 0L
            else min(fino, adesso + PAUSA_MASSIMA_MS))
    }

    /** A quali sveglie è stato tolto il suono di oggi. */
    fun silenziatiOggi(c: Context): List<String> =
        Archivio.sveglie(c).map { it.orario }.filter { silenziatoOggi(c, it) }

    /**
     * Toglie o restituisce il suono di una cura per oggi; dal giorno dopo
     * torna come prima.
     */
    fun silenziaOggi(c: Context, orario: String, si: Boolean) {
        // An unknown time changes nothing.
        val sveglia = Archivio.sveglie(c).firstOrNull { it.orario == orario } ?: return
        // Passing null clears today's silence.
        Archivio.salvaGiornoSilenziato(c, orario, if (si) oggi().toString() else null)
        // Silenziata oggi: nemmeno un rinvio già fissato deve suonare.
        if (si) {
            val chiave = PREFISSO_RINVIO + orario
            if (chiave in Archivio.rinvii(c)) {
                annulla(c, chiave)
                Archivio.togliRinvio(c, chiave)
            }
        }

        val adesso = System.currentTimeMillis()
        // prossimaDi now sees silenziatoOggi, so today's occurrence is passed over. programma
        // reuses the same key, so the new time replaces the alarm already queued.
        prossimaDi(c, sveglia, adesso)?.let { prossima ->
            programma(c, orario, orario, prossima, prossima, giornaliera = true)
        }
    }

    /** Segna come saltate da oggi le sveglie indicate e toglie il segno alle altre. */
    fun saltaOggi(c: Context, orari: List<String>) {
        val adesso = System.currentTimeMillis()
        val oggi = oggi()
        for (sveglia in Archivio.sveglie(c)) {
            // True when this alarm should be skipped today.
            val daSaltare = sveglia.orario in orari
            // Niente scritture a vuoto: chi è già com'è resta com'è.
            if (daSaltare == segnatoOggi(c, sveglia.orario)) continue
            Archivio.salvaGiornoSaltato(c, sveglia.orario,
                if (daSaltare) oggi.toString() else null)
            // Saltarla da oggi vuol dire niente suono nemmeno se un rinvio
            // l'aveva presa in carico.
            if (daSaltare) {
                val chiave = PREFISSO_RINVIO + sveglia.orario
                if (chiave in Archivio.rinvii(c)) {
                    annulla(c, chiave)
                    Archivio.togliRinvio(c, chiave)
                }
            }
            // Rescheduled both ways: a newly skipped alarm moves past today, and an unskipped one
            // can return to today.
            prossimaDi(c, sveglia, adesso)?.let { prossima ->
                programma(c, sveglia.orario, sveglia.orario, prossima, prossima, giornaliera = true)
            }
        }
    }

    /** Cambia l'elenco delle sveglie e le riprogramma. */
    fun sostituisci(c: Context, nuove: List<Sveglia>) {
        // The time of day acts as the identity of an alarm, both here and as its AlarmManager key.
        val vecchie = Archivio.sveglie(c).associateBy { it.orario }
        // Annulliamo gli allarmi degli orari che non esistono più.
        for (s in vecchie.values) {
            if (nuove.none { it.orario == s.orario }) {
                annulla(c, s.orario)
                // Una sveglia tolta non suona un'ultima volta in un rinvio dimenticato.
                val chiave = PREFISSO_RINVIO + s.orario
                if (chiave in Archivio.rinvii(c)) {
                    annulla(c, chiave)
                    Archivio.togliRinvio(c, chiave)
                }
            }
        }
        Archivio.salvaSveglie(c, nuove)
        val adesso = System.currentTimeMillis()
        for (s in nuove) {
            // Relies on Sveglia equality, so any changed field forces a fresh calculation.
            val uguale = vecchie[s.orario] == s
            val gia = Archivio.prossima(c, s.orario)
            // Sveglia uguale e ancora in coda: si tiene l'orario già fissato.
            if (uguale && gia > adesso && Archivio.suonata(c, s.orario) != gia) {
                programma(c, s.orario, s.orario, gia, gia, giornaliera = true)
            } else {
                val prossima = prossimaDi(c, s, adesso)
                if (prossima != null) {
                    programma(c, s.orario, s.orario, prossima, prossima, giornaliera = true)
                } else {
                    // Senza un prossimo suono, quello già in coda non deve più suonare.
                    annulla(c, s.orario)
                }
            }
        }
    }

    fun azzera(c: Context) {
        // CHIAVE_PROVA is included so that a test alarm is also cancelled before the data is
        // cleared.
        val chiavi = Archivio.sveglie(c).map { it.orario } + Archivio.rinvii(c) + CHIAVE_PROVA
        for (k in chiavi) annulla(c, k)
        Archivio.azzera(c)
    }

    /** Da chiamare all'avvio e dopo riavvio, cambio orario o cambio fuso. */
    fun riprogrammaTutto(c: Context, forza: Boolean = false) {
        val adesso = System.currentTimeMillis()

        for (s in Archivio.sveglie(c)) {
            val scattata = Archivio.prossima(c, s.orario)
            // Pending means a planned instant exists and has not been recorded as played.
            val pendente = scattata > 0 && Archivio.suonata(c, s.orario) != scattata
            // Example: planned at 07:00, now 08:30, not played and not skipped. It rings two
            // seconds from now and keeps 07:00 as its planned time. At 09:30 it is 2.5 h late,
            // outside the window, and falls through to recomputation.
            if (pendente && scattata <= adesso && adesso - scattata <= RECUPERO_MS && !saltatoOggi(c, s.orario)) {
                // Scaduta da poco senza aver suonato: suona ora.
                programma(c, s.orario, s.orario, adesso + 2_000, scattata, giornaliera = true)
            } else if (forza || !pendente || scattata <= adesso) {
                // Il cambio di fuso sposta l'ora del giorno: si ricalcola
                // anche se l'orario in sé non è cambiato.
                val prossima = prossimaDi(c, s, adesso)
                // With no future occurrence, no new alarm is queued.
                if (prossima != null) {
                    programma(c, s.orario, s.orario, prossima, prossima, giornaliera = true)
                }
            } else {
                // Aspetta ancora: si riparte dall'attesa, non si ripesca tutta la giornata.
                programma(c, s.orario, s.orario, scattata, scattata, giornaliera = true)
            }
        }

        // Snoozes still held by the system are left alone. The rest are replayed or dropped.
        for (chiave in Archivio.rinvii(c)) {
            if (inAttesa(c, chiave)) continue
            val scattata = Archivio.prossima(c, chiave)
            val orario = chiave.removePrefix(PREFISSO_RINVIO)
            // A missed snooze within the recovery window rings at the later of its own time or two
            // seconds from now. Otherwise it is removed from the list.
            if (scattata > 0 && Archivio.suonata(c, chiave) != scattata && adesso - scattata <= RECUPERO_MS) {
                programma(c, chiave, orario, maxOf(scattata, adesso + 2_000), scattata, giornaliera = false)
            } else {
                Archivio.togliRinvio(c, chiave)
            }
        }
    }

    /**
     * Queues one alarm under chiave. quando is when it fires, and previsto is the instant passed
     * to the receiver and stored as planned. The two differ only when a missed alarm is replayed
     * late.
     */
    fun programma(
        c: Context,
        chiave: String,
        orario: String,
        quando: Long,
        previsto: Long,
        giornaliera: Boolean,
    ) {
        val am = c.getSystemService(AlarmManager::class.java)
        // An existing PendingIntent with the same request code is updated, so rescheduling a key
        // replaces its earlier alarm.
        val prenotazione = intentSveglia(c, chiave, orario, previsto, giornaliera)

        // setAlarmClock needs the exact-alarm permission. Without it, the inexact call is used
        // instead.
        if (puoSvegliePrecise(c)) {
            // Icona in barra di stato e schermata di partenza al tocco.
            val mostra = c.packageManager.getLaunchIntentForPackage(c.packageName)?.let {
                PendingIntent.getActivity(
                    c, 0, it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
            // mostra is null when the package has no launch intent.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(quando, mostra), prenotazione)
        } else {
            // Niente permesso di precisione: un attimo in ritardo è meglio
            // di nessuna sveglia.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, prenotazione)
        }
        // The planned time is stored, not quando, so a late replay still matches what suonata
        // records for that occurrence.
        Archivio.salvaProssima(c, chiave, previsto)
        // Adds snooze keys to the list that riprogrammaTutto, prossima and azzera walk through.
        if (chiave.startsWith(PREFISSO_RINVIO)) Archivio.aggiungiRinvio(c, chiave)
    }

    fun annulla(c: Context, chiave: String) {
        // PendingIntent matching ignores extras, so placeholder values still find the alarm
        // created by programma for this key.
        val pi = intentSveglia(c, chiave, chiave, 0, false)
        c.getSystemService(AlarmManager::class.java).cancel(pi)
        pi.cancel()
        // A stored 0 counts as not pending in riprogrammaTutto and is filtered out by prossima.
        Archivio.salvaProssima(c, chiave, 0)
    }

    /** La prossima cura, di routine o provvisoria che sia. */
    fun prossima(c: Context): Long? {
        val adesso = System.currentTimeMillis()
        val arrivi = Archivio.sveglie(c).map { it.orario } + Archivio.rinvii(c)
        // Null when nothing is planned in the future.
        return arrivi.map { Archivio.prossima(c, it) }.filter { it > adesso }.minOrNull()
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating one when no matching alarm
     * intent exists.
     */
    fun inAttesa(c: Context, chiave: String): Boolean =
        PendingIntent.getBroadcast(
            c, chiave.hashCode(), intentBase(c),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        ) != null

    private fun intentBase(c: Context): Intent =
        Intent(c, RicevitoreSveglia::class.java).setAction(RicevitoreSveglia.SUONA)

    private fun intentSveglia(
        c: Context, chiave: String, orario: String, previsto: Long, giornaliera: Boolean,
    ): PendingIntent {
        val intent = intentBase(c)
            .putExtra(EXTRA_CHIAVE, chiave)
            .putExtra(EXTRA_ORARIO, orario)
            .putExtra(EXTRA_PREVISTO, previsto)
            .putExtra(EXTRA_GIORNALIERA, giornaliera)
        return PendingIntent.getBroadcast(
            c, chiave.hashCode(), intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Maps Monday (value 1) to bit 1 and Sunday (value 7) to bit 64.
     */
    private fun bit(giorno: LocalDate) = 1 shl (giorno.dayOfWeek.value - 1)
}
