/*
 * Keeps all reminder state in one SharedPreferences file in device-protected storage. Each value
 * sits under a fixed name or under a prefix joined to the caller's key, for example "prossima_"
 * plus the key. Alarms and confirmations are JSON array strings that are rebuilt and rewritten
 * whole, while open snoozes are a comma-joined string. Every write uses commit, so it has reached
 * storage when the method returns. Only the reset and the confirmation methods share the object's
 * lock.
 */
package it.gerry.promemoria

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Archivio su memoria protetta del dispositivo: resta leggibile anche
// prima del primo sblocco dopo un riavvio.
object Archivio {
    private const val NOME = "gerry_promemoria"

    /**
     * A new device-protected context is created on each call, but the file name is the same, so
     * every method sees the same data.
     */
    private fun prefs(c: Context): SharedPreferences = c.createDeviceProtectedStorageContext()
        .getSharedPreferences(NOME, Context.MODE_PRIVATE)

    // ---- Sveglie, voci testuali, prossime scadenze ----

    fun sveglie(c: Context): List<Sveglia> {
        // A missing entry reads as "[]" and gives an empty list. Each object must hold "orario"
        // and "giorni", or getString and getInt throw JSONException.
        val lista = JSONArray(prefs(c).getString("sveglie", "[]"))
        return (0 until lista.length()).map {
            val s = lista.getJSONObject(it)
            Sveglia(
                s.getString("orario"),
                s.getInt("giorni"),
                elenco(s.optJSONArray("date")),
                elenco(s.optJSONArray("salta")),
            )
        }
    }

    /**
     * Overwrites the stored list entirely, so alarms left out of the argument are dropped.
     */
    fun salvaSveglie(c: Context, sveglie: List<Sveglia>) {
        val arr = JSONArray()
        sveglie.forEach { s ->
            arr.put(JSONObject()
                .put("orario", s.orario)
                .put("giorni", s.giorni)
                .put("date", JSONArray(s.date))
                .put("salta", JSONArray(s.salta)))
        }
        // commit, non apply: la scrittura è sincrona
        prefs(c).edit().putString("sveglie", arr.toString()).commit()
    }

    /**
     * Turns an absent array into an empty list, so alarms saved without "date" or "salta" still
     * load.
     */
    private fun elenco(a: JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).map { a.getString(it) }

    fun testo(c: Context, chiave: String, riserva: String): String =
        prefs(c).getString("testo_$chiave", null) ?: riserva

    /**
     * All pairs go out in one commit. Stored texts whose keys are not in the map stay as they
     * were.
     */
    fun salvaTesti(c: Context, testi: Map<String, String>) {
        val e = prefs(c).edit()
        testi.forEach { (dove, cosa) -> e.putString("testo_$dove", cosa) }
        e.commit()
    }

    // Minuti di rinvio: solo 5, 10 o 15, altrimenti 10
    fun minutiRinvio(c: Context): Int =
        prefs(c).getInt("minuti_rinvio", 10).let {
            // A stored 20 or a missing value both give 10, while a stored 5 is returned as is.
            if (it in setOf(5, 10, 15)) it else 10
        }

    fun salvaMinutiRinvio(c: Context, minuti: Int) {
        prefs(c).edit().putInt("minuti_rinvio", minuti).commit()
    }

    fun prossima(c: Context, chiave: String): Long = prefs(c).getLong("prossima_$chiave", 0L)

    fun salvaProssima(c: Context, chiave: String, quando: Long) {
        prefs(c).edit().putLong("prossima_$chiave", quando).commit()
    }

    // Il giorno in cui la voce di quell'orario va saltata; null lo cancella.
    fun giornoSaltato(c: Context, orario: String): String? =
        prefs(c).getString("saltato_$orario", null)

    fun salvaGiornoSaltato(c: Context, orario: String, giorno: String?) {
        val e = prefs(c).edit()
        // Removing the entry makes giornoSaltato return null again.
        if (giorno == null) e.remove("saltato_$orario") else e.putString("saltato_$orario", giorno)
        e.commit()
    }

    // Il giorno in cui la voce di quell'orario è silenziata; null lo cancella.
    fun giornoSilenziato(c: Context, orario: String): String? =
        prefs(c).getString("silenzio_$orario", null)

    fun salvaGiornoSilenziato(c: Context, orario: String, giorno: String?) {
        val e = prefs(c).edit()
        if (giorno == null) e.remove("silenzio_$orario")
        else e.putString("silenzio_$orario", giorno)
        e.commit()
    }

    // Istante fino al quale dura la pausa (0 se non c'è).
    fun pausaFino(c: Context): Long = prefs(c).getLong("pausa_fino", 0L)

    fun salvaPausaFino(c: Context, fino: Long) {
        prefs(c).edit().putLong("pausa_fino", fino).commit()
    }

    // Il previsto dell'ultima suonata segnata per la chiave (0 se nessuna).
    fun suonata(c: Context, chiave: String): Long = prefs(c).getLong("suonata_$chiave", 0L)

    fun segnaSuonata(c: Context, chiave: String, previsto: Long) {
        prefs(c).edit().putLong("suonata_$chiave", previsto).commit()
    }

    // ---- Rinvii ----
    // Istante previsto del rinvio per la chiave; null se non salvato.
    fun previstoRinvio(c: Context, chiave: String): Long? {
        // Zero and negative values come back as null, including the default for a missing entry,
        // so saving 0 reads back as if nothing were saved.
        val p = prefs(c).getLong("previsto_$chiave", 0L)
        return p.takeIf { it > 0L }
    }

    fun salvaPrevistoRinvio(c: Context, chiave: String, previsto: Long) {
        prefs(c).edit().putLong("previsto_$chiave", previsto).commit()
    }

    // Le chiavi dei rinvii aperti, salvate separate da virgola
    fun rinvii(c: Context): List<String> =
        prefs(c).getString("rinvii", "")!!.split(",").filter { it.isNotEmpty() }

    fun aggiungiRinvio(c: Context, chiave: String) {
        val l = rinvii(c).toMutableList()
        // Adding a key that is already present leaves the list unchanged.
        if (chiave !in l) l.add(chiave)
        prefs(c).edit().putString("rinvii", l.joinToString(",")).commit()
    }

    /**
     * Rewrites the list without every occurrence of the key. An absent key leaves the list as it
     * was.
     */
    fun togliRinvio(c: Context, chiave: String) {
        prefs(c).edit()
            .putString("rinvii", rinvii(c).filterNot { it == chiave }.joinToString(","))
            .commit()
    }

    // Cancella tutto l'archivio.
    @Synchronized
    fun azzera(c: Context) {
        // Clears every entry in the file, including alarms, texts and confirmations.
        prefs(c).edit().clear().commit()
    }

    // ---- Registro delle conferme ----

    @Synchronized
    fun aggiungiConferma(c: Context, conferma: Conferma) {
        // Reads the array, appends at the end and rewrites it whole. The lock stops concurrent
        // calls to this object's synchronized methods from interleaving.
        val lista = JSONArray(prefs(c).getString("conferme", "[]"))
        lista.put(JSONObject()
            .put("orario", conferma.orario)
            .put("previsto", conferma.previsto)
            .put("momento", conferma.momento))
        prefs(c).edit().putString("conferme", lista.toString()).commit()
    }

    // Le conferme nell'ordine in cui sono state aggiunte
    @Synchronized
    fun conferme(c: Context): List<Conferma> {
        val a = JSONArray(prefs(c).getString("conferme", "[]"))
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Conferma(o.getString("orario"), o.getLong("previsto"), o.getLong("momento"))
        }
    }

    // Toglie le conferme i cui previsti sono nell'elenco dato
    @Synchronized
    fun togliConferme(c: Context, previsti: Set<Long>) {
        // Calls conferme while already holding the same lock, which works because the JVM monitor
        // is reentrant. For example, with previsti {100}, every confirmation whose previsto is 100
        // is dropped and the rest keep their order.
        val tieni = conferme(c).filterNot { it.previsto in previsti }
        val a = JSONArray()
        tieni.forEach {
            a.put(JSONObject()
                .put("orario", it.orario)
                .put("previsto", it.previsto)
                .put("momento", it.momento))
        }
        prefs(c).edit().putString("conferme", a.toString()).commit()
    }
}
