package it.gerry.promemoria

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import it.gerry.app.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.time.LocalDate
import java.time.ZoneId

/** Ogni funzione di GerryPromemoria chiamata come fa il JavaScript, dall'host React dell'app. */
@RunWith(RobolectricTestRunner::class)
class PromemoriaModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val allarmi = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val notifiche = shadowOf(app.getSystemService(NotificationManager::class.java))

  private fun js(funzione: String, vararg valori: Any?) =
    app.reactHost.callFunction("GerryPromemoria", funzione, *valori)

  private fun voce(orario: String) = mapOf("orario" to orario, "giorni" to 127.0, "date" to listOf<String>(), "salta" to listOf<String>())

  @Suppress("UNCHECKED_CAST")
  private fun stato() = js("stato") as Map<String, Any?>

  private fun suona(chiave: String) {
    allarmi.fireAlarm(allarmi.scheduledAlarms.single {
      shadowOf(it.operation).savedIntent.getStringExtra(Pianificatore.EXTRA_CHIAVE) == chiave
    })
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun `programma salva gli orari e mette in coda il prossimo suono, una voce senza orario non cambia nulla`() {
    js("programma", listOf(voce("08:00")))
    assertEquals(listOf(Sveglia("08:00", 127, emptyList(), emptyList())), Archivio.sveglie(app))
    assertEquals(Pianificatore.prossimoMomento("08:00", 127, System.currentTimeMillis()), allarmi.scheduledAlarms.single().triggerAtTime)
    assertThrows(Exception::class.java) { js("programma", listOf(mapOf("giorni" to 1.0))) }
    assertEquals("08:00", Archivio.sveglie(app).single().orario)
  }

  @Test
  fun `saltaOggi salta oggi gli orari nominati e toglie il salto agli altri`() {
    js("programma", listOf(voce("08:00"), voce("09:00")))
    js("saltaOggi", listOf("08:00"))
    val domani = LocalDate.now(ZoneId.systemDefault()).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    assertTrue(Archivio.prossima(app, "08:00") > domani)
    js("saltaOggi", listOf("09:00"))
    assertNull(Archivio.giornoSaltato(app, "08:00"))
    assertEquals(LocalDate.now().toString(), Archivio.giornoSaltato(app, "09:00"))
  }

  @Test
  fun `stato dopo pausa mostra la fine della pausa`() {
    val fino = System.currentTimeMillis() + 3_600_000.0
    js("pausa", fino)
    assertEquals(fino, stato()["pausaFino"])
  }

  @Test
  fun `silenziaOggi toglie il suono di oggi e lo restituisce`() {
    js("programma", listOf(voce("08:00")))
    js("silenziaOggi", "08:00", true)
    assertEquals(listOf("08:00"), stato()["silenziati"])
    js("silenziaOggi", "08:00", false)
    assertEquals(emptyList<String>(), stato()["silenziati"])
  }

  @Test
  fun `azzera annulla ogni sveglia, prova e rinvii compresi, e svuota l'archivio`() {
    js("programma", listOf(voce("08:00")))
    js("prova", 60.0)
    Pianificatore.programma(app, "rinvio_08:00", "08:00", System.currentTimeMillis() + 60_000, 0, false)
    js("azzera")
    assertTrue(allarmi.scheduledAlarms.isEmpty())
    assertEquals(emptyList<Sveglia>(), Archivio.sveglie(app))
    assertEquals(emptyList<String>(), Archivio.rinvii(app))
  }

  @Test
  fun `impostaTesti da le parole del promemoria`() {
    js("impostaTesti", mapOf("titolo" to "Gerry", "08:00" to "Una pastiglia", "conferma" to "Fatto", "rinvia" to "Dopo"))
    js("programma", listOf(voce("08:00")))
    suona("08:00")
    val promemoria = notifiche.allNotifications.single()
    assertEquals("Gerry", promemoria.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Una pastiglia", promemoria.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(listOf("Fatto", "Dopo"), promemoria.actions.map { it.title })
  }

  @Test
  fun `impostaRinvio accetta 5, 10 o 15 minuti e rifiuta gli altri`() {
    js("impostaRinvio", 5.0)
    assertThrows(IllegalArgumentException::class.java) { js("impostaRinvio", 20.0) }
    assertEquals(5, Archivio.minutiRinvio(app))
  }

  @Test
  fun `altoparlante porta l'audio sull'altoparlante interno e lo riporta`() {
    val audio = app.getSystemService(AudioManager::class.java)
    val altoparlante = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    shadowOf(audio).setAvailableCommunicationDevices(listOf(altoparlante))
    js("altoparlante", true)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals(altoparlante, audio.communicationDevice)
    js("altoparlante", false)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNull(audio.communicationDevice)
  }

  @Test
  fun `stato dice notifiche, canale e prossimo suono`() {
    js("programma", listOf(voce("08:00")))
    notifiche.setNotificationsEnabled(false)
    val stato = stato()
    assertEquals(false, stato["notifiche"])
    assertEquals(true, stato["canale"])
    assertEquals(Archivio.prossima(app, "08:00").toDouble(), stato["prossima"])
  }

  @Test
  fun `apri apre il pannello chiesto, e i dettagli dell'app per uno sconosciuto`() {
    js("apri", "notifiche")
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    js("apri", "nessuno")
    val dettagli = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, dettagli.action)
    assertEquals("package:it.gerry.app", dettagli.dataString)
    assertTrue(dettagli.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun `chiediNotifiche risponde se le notifiche sono attive`() {
    notifiche.setNotificationsEnabled(false)
    assertEquals(false, js("chiediNotifiche"))
  }

  @Test
  fun `prova mette in coda un suono fra i secondi dati, e suona`() {
    val prima = System.currentTimeMillis()
    js("prova", 5.0)
    val quando = allarmi.scheduledAlarms.single().triggerAtTime
    assertTrue(quando in prima + 5_000..System.currentTimeMillis() + 5_000)
    suona(Pianificatore.CHIAVE_PROVA)
    assertEquals(1, notifiche.allNotifications.size)
  }

  @Test
  fun `conferme legge le prese, togliConferme toglie quelle gestite`() {
    Archivio.aggiungiConferma(app, Conferma("08:00", 100, 150))
    Archivio.aggiungiConferma(app, Conferma("09:00", 200, 250))
    js("togliConferme", listOf(100.0))
    assertEquals(listOf(mapOf("orario" to "09:00", "previsto" to 200.0, "momento" to 250.0)), js("conferme"))
  }

  @Test
  fun `senza contesto React ogni chiamata fallisce`() {
    app.reactHost.destroy()
    assertThrows(Exceptions.ReactContextLost::class.java) { js("stato") }
  }
}
