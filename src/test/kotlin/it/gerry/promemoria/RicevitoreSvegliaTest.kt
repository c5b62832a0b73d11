package it.gerry.promemoria

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RicevitoreSvegliaTest {
  private val app = RuntimeEnvironment.getApplication()
  private val allarmi = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val notifiche = shadowOf(app.getSystemService(NotificationManager::class.java))

  private fun ogniGiorno(vararg orari: String) = orari.map { Sveglia(it, 127, emptyList(), emptyList()) }

  private fun allarme(chiave: String) = allarmi.scheduledAlarms.single {
    shadowOf(it.operation).savedIntent.getStringExtra(Pianificatore.EXTRA_CHIAVE) == chiave
  }

  /** Il sistema fa scattare l'allarme che tiene per la chiave. */
  private fun suona(chiave: String) {
    allarmi.fireAlarm(allarme(chiave))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun premi(notifica: Notification, pulsante: Int) {
    notifica.actions[pulsante].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun `la sveglia suona, segna la suonata, mette in coda la prossima e mostra il promemoria`() {
    Pianificatore.sostituisci(app, ogniGiorno("08:00"))
    val previsto = Archivio.prossima(app, "08:00")
    suona("08:00")
    assertEquals(previsto, Archivio.suonata(app, "08:00"))
    val prossima = Pianificatore.prossimoMomento("08:00", 127, previsto)!!
    assertEquals(prossima, Archivio.prossima(app, "08:00"))
    assertEquals(prossima, allarme("08:00").triggerAtTime)
    val promemoria = notifiche.allNotifications.single()
    assertEquals("È ora delle medicine", promemoria.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Le medicine delle 08:00", promemoria.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(Notification.CATEGORY_ALARM, promemoria.category)
    assertEquals(RicevitoreSveglia.CANALE, promemoria.channelId)
  }

  @Test
  fun `confermare registra la presa, rinviare risuona dopo i minuti di rinvio`() {
    Pianificatore.sostituisci(app, ogniGiorno("08:00"))
    Archivio.salvaMinutiRinvio(app, 5)
    suona("08:00")
    val promemoria = notifiche.allNotifications.single()
    val prima = System.currentTimeMillis()
    premi(promemoria, 1)
    assertTrue(notifiche.allNotifications.isEmpty())
    val rinvio = allarme(Pianificatore.PREFISSO_RINVIO + "08:00").triggerAtTime
    assertTrue(rinvio in prima + 5 * 60_000..System.currentTimeMillis() + 5 * 60_000)
    suona(Pianificatore.PREFISSO_RINVIO + "08:00")
    assertEquals(emptyList<String>(), Archivio.rinvii(app))
    premi(notifiche.allNotifications.single(), 0)
    assertEquals(listOf("08:00" to rinvio), Archivio.conferme(app).map { it.orario to it.previsto })
    assertTrue(notifiche.allNotifications.isEmpty())
    // Una conferma dal primo promemoria toglie anche il rinvio ancora in coda.
    premi(promemoria, 1)
    premi(promemoria, 0)
    assertEquals(2, Archivio.conferme(app).size)
    assertEquals(emptyList<String>(), Archivio.rinvii(app))
    assertTrue(allarmi.scheduledAlarms.none { it.triggerAtTime != Archivio.prossima(app, "08:00") })
  }

  @Test
  fun `dopo il riavvio le sveglie tornano in coda`() {
    Archivio.salvaSveglie(app, ogniGiorno("09:00"))
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    val attesa = Pianificatore.prossimoMomento("09:00", 127, System.currentTimeMillis())
    assertEquals(attesa, allarme("09:00").triggerAtTime)
  }

  @Test
  fun `in pausa o saltata non mostra nulla ma mette in coda la prossima, la prova suona sempre`() {
    Pianificatore.sostituisci(app, ogniGiorno("08:00", "09:00"))
    Pianificatore.pausa(app, System.currentTimeMillis() + 3_600_000)
    val previsto = Archivio.prossima(app, "08:00")
    suona("08:00")
    assertTrue(Archivio.prossima(app, "08:00") > previsto)
    val adesso = System.currentTimeMillis()
    Pianificatore.programma(app, Pianificatore.CHIAVE_PROVA, "07:00", adesso, adesso, giornaliera = false)
    suona(Pianificatore.CHIAVE_PROVA)
    assertEquals(1, notifiche.allNotifications.size)
    Pianificatore.pausa(app, 0)
    Pianificatore.saltaOggi(app, listOf("09:00"))
    val saltata = Archivio.prossima(app, "09:00")
    suona("09:00")
    assertTrue(Archivio.prossima(app, "09:00") > saltata)
    assertEquals(1, notifiche.allNotifications.size)
  }

  @Test
  fun `una sveglia persa da al più due ore risuona subito col suo previsto, una più vecchia si ricalcola`() {
    val adesso = System.currentTimeMillis()
    Archivio.salvaSveglie(app, ogniGiorno("08:00", "09:00"))
    Archivio.salvaProssima(app, "08:00", adesso - 3_600_000)
    Archivio.salvaProssima(app, "09:00", adesso - 3 * 3_600_000)
    Pianificatore.riprogrammaTutto(app)
    val recupero = allarme("08:00")
    assertTrue(recupero.triggerAtTime in adesso..System.currentTimeMillis() + 2_000)
    assertEquals(adesso - 3_600_000, shadowOf(recupero.operation).savedIntent.getLongExtra(Pianificatore.EXTRA_PREVISTO, 0))
    assertTrue(Archivio.prossima(app, "09:00") > adesso)
  }

  @Test
  fun `un rinvio che il sistema non tiene più si toglie se ha suonato o è vecchio`() {
    val adesso = System.currentTimeMillis()
    val rinvii = mapOf("rinvio_07:00" to adesso - 60_000, "rinvio_06:00" to adesso - 3 * 3_600_000, "rinvio_05:00" to adesso - 60_000)
    rinvii.forEach { (chiave, quando) ->
      Archivio.aggiungiRinvio(app, chiave)
      Archivio.salvaProssima(app, chiave, quando)
    }
    Archivio.segnaSuonata(app, "rinvio_07:00", adesso - 60_000)
    Pianificatore.riprogrammaTutto(app)
    assertEquals(listOf("rinvio_05:00"), Archivio.rinvii(app))
    assertTrue(allarme("rinvio_05:00").triggerAtTime >= adesso + 2_000)
  }
}
