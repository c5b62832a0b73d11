package it.gerry.promemoria

import android.app.AlarmManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.ZonedDateTime
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PianificatoreTest {
  private val app = RuntimeEnvironment.getApplication()
  private val fuso = TimeZone.getDefault()

  @After
  fun ripristina() = TimeZone.setDefault(fuso)

  private fun roma(quando: String) = ZonedDateTime.parse("$quando+01:00[Europe/Rome]").toInstant().toEpochMilli()

  @Test
  fun `prossimoMomento segue bit, date, salti e l'ora legale`() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"))
    val lunedi = roma("2026-12-14T10:00")
    // Martedì è il bit 2; il lunedì di oggi è passato e tocca al prossimo.
    assertEquals(roma("2026-12-15T08:00"), Pianificatore.prossimoMomento("08:00", 2, lunedi))
    assertEquals(roma("2026-12-21T08:00"), Pianificatore.prossimoMomento("08:00", 1, lunedi))
    // Una data esplicita scavalca i giorni della settimana e i salti.
    assertEquals(roma("2026-12-16T08:00"), Pianificatore.prossimoMomento("08:00", 0, lunedi, date = listOf("2026-12-16")))
    assertEquals(roma("2026-12-15T08:00"), Pianificatore.prossimoMomento("08:00", 2, lunedi, date = listOf("2026-12-15"), salta = listOf("2026-12-15")))
    assertEquals(roma("2026-12-22T08:00"), Pianificatore.prossimoMomento("08:00", 2, lunedi, salta = listOf("2026-12-15")))
    // Il giorno saltato scavalca anche una data.
    val saltato = java.time.LocalDate.parse("2026-12-15")
    assertEquals(roma("2026-12-17T08:00"), Pianificatore.prossimoMomento("08:00", 0, lunedi, saltato, listOf("2026-12-15", "2026-12-17")))
    assertNull(Pianificatore.prossimoMomento("08:00", 0, lunedi))
    assertNull(Pianificatore.prossimoMomento("08:00", 128, lunedi))
    // Le 02:30 del 28 marzo 2027 non esistono a Roma: si suona alle 03:30.
    assertEquals(ZonedDateTime.parse("2027-03-28T03:30+02:00[Europe/Rome]").toInstant().toEpochMilli(),
      Pianificatore.prossimoMomento("02:30", 127, roma("2027-03-27T12:00")))
  }

  @Test
  fun `pausa con un istante passato si toglie e dura al più 31 giorni`() {
    val adesso = System.currentTimeMillis()
    Pianificatore.pausa(app, adesso + 40L * 24 * 3_600_000)
    assertEquals((adesso + 31L * 24 * 3_600_000).toDouble(), Archivio.pausaFino(app).toDouble(), 5_000.0)
    Pianificatore.pausa(app, adesso - 1)
    assertEquals(0L, Archivio.pausaFino(app))
  }

  @Test
  fun `un rinvio salvato diverso da 5, 10 o 15 vale 10`() {
    Archivio.salvaMinutiRinvio(app, 20)
    assertEquals(10, Archivio.minutiRinvio(app))
  }

  @Test
  fun `sostituisci tiene il suono di una sveglia uguale, e un orario tolto perde il suo rinvio`() {
    val otto = Sveglia("08:00", 127, emptyList(), emptyList())
    Pianificatore.sostituisci(app, listOf(otto, Sveglia("09:00", 127, emptyList(), emptyList())))
    val gia = Archivio.prossima(app, "08:00") + 60_000
    Archivio.salvaProssima(app, "08:00", gia)
    Pianificatore.programma(app, "rinvio_09:00", "09:00", System.currentTimeMillis() + 60_000, 0, false)
    Pianificatore.sostituisci(app, listOf(otto))
    assertEquals(gia, Archivio.prossima(app, "08:00"))
    assertEquals(emptyList<String>(), Archivio.rinvii(app))
    assertEquals(listOf(gia), shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtTime })
    Pianificatore.sostituisci(app, listOf(otto.copy(giorni = 2)))
    assertEquals(Pianificatore.prossimoMomento("08:00", 2, System.currentTimeMillis()), Archivio.prossima(app, "08:00"))
    // Senza più giorni né date, l'allarme già in coda si annulla.
    Pianificatore.sostituisci(app, listOf(otto.copy(giorni = 0)))
    assertEquals(0L, Archivio.prossima(app, "08:00"))
    assertEquals(0, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
  }
}
