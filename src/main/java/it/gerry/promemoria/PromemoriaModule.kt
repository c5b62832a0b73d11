/*
 * Exposes an Expo native module named GerryPromemoria that lets JavaScript hand alarm schedules,
 * skips, pauses, texts and snooze length to Pianificatore and Archivio, and read back permission
 * and scheduling state. Every call gets the Android context through contesto, so it fails instead
 * of running once the React context is gone. All functions are synchronous except the notification
 * permission request, which answers with the resulting enabled state. Settings screens open as new
 * tasks and fall back to the app details page.
 */
package it.gerry.promemoria

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.Instant
import java.time.ZoneId

class PromemoriaModule : Module() {

  /**
   * Read on every access rather than cached, so a call made after the React context is lost throws
   * ReactContextLost instead of using a stale context.
   */
  private val contesto: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("GerryPromemoria")

      Function("programma") { sveglie: List<Map<String, Any?>> ->
        // Le liste facoltative arrivano da JS come valori generici.
        val testi = { valore: Any? -> (valore as? List<*>)?.filterIsInstance<String>() ?: emptyList() }
        // Each map must carry orario as a String and giorni as a Number. A missing or wrongly
        // typed value throws during the mapping, before sostituisci is called. The JS key "salta"
        // fills the field salta.
        Pianificatore.sostituisci(contesto, sveglie.map { m ->
          Sveglia(
            orario = m["orario"] as String,
            giorni = (m["giorni"] as Number).toInt(),
            date = testi(m["date"]),
            salta = testi(m["salta"]),
          )
        })
      }

      Function("saltaOggi") { orari: List<String> ->
        Pianificatore.saltaOggi(contesto, orari)
      }

      // JS numbers arrive as Double, and toLong drops any fractional part before the pause is
      // stored.
      Function("pausa") { fino: Double ->
        Pianificatore.pausa(contesto, fino.toLong())
      }

      Function("silenziaOggi") { orario: String, si: Boolean ->
        Pianificatore.silenziaOggi(contesto, orario, si)
      }

      Function("azzera") {
        Pianificatore.azzera(contesto)
      }

      Function("impostaTesti") { testi: Map<String, String> ->
        Archivio.salvaTesti(contesto, testi)
      }

      Function("impostaRinvio") { minuti: Int ->
        require(minuti in setOf(5, 10, 15)) { "rinvio non ammesso" }
        Archivio.salvaMinutiRinvio(contesto, minuti)
      }

      // Acceso porta l'audio sull'altoparlante interno; spento torna alla modalità normale.
      Function("altoparlante") { acceso: Boolean ->
        val audio = contesto.getSystemService(AudioManager::class.java)
        if (acceso) {
          audio.mode = AudioManager.MODE_IN_COMMUNICATION
          // On API 31 and later the built-in speaker is chosen from the available communication
          // devices. If none is listed, no device is set, but the mode stays in communication.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.availableCommunicationDevices
              .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
              ?.let { audio.setCommunicationDevice(it) }
          } else {
            audio.isSpeakerphoneOn = true
          }
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
          } else {
            audio.isSpeakerphoneOn = false
          }
          // Device routing is undone before the mode goes back to normal, which reverses the order
          // used when switching on.
          audio.mode = AudioManager.MODE_NORMAL
        }
      }

      Function("stato") {
        // Copying the getter into a local means the context is looked up once for all entries.
        val contesto = contesto
        mapOf<String, Any?>(
          "notifiche" to RicevitoreSveglia.notificheAttive(contesto),
          "svegliePrecise" to Pianificatore.puoSvegliePrecise(contesto),
          "schermoIntero" to RicevitoreSveglia.schermoIntero(contesto),
          "canale" to RicevitoreSveglia.canaleOk(contesto),
          "batteria" to contesto.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(contesto.packageName),
          "prossima" to Pianificatore.prossima(contesto)?.toDouble(),
          // Una pausa già scaduta vale come nessuna pausa.
          "pausaFino" to
            Archivio.pausaFino(contesto).takeIf { it > System.currentTimeMillis() }?.toDouble(),
          "silenziati" to Pianificatore.silenziatiOggi(contesto),
        )
      }

      Function("apri") { pannello: String ->
        val contesto = contesto
        val pacchetto = Uri.parse("package:${contesto.packageName}")
        // Panels that need a newer API level, and unknown panel names, yield null and fall back to
        // the application details page.
        val azione =
          when (pannello) {
            "notifiche" ->
              Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, contesto.packageName)
            "precise" ->
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pacchetto)
              else null
            "canale" ->
              Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, contesto.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, RicevitoreSveglia.CANALE)
            "schermo" ->
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pacchetto)
              else null
            else ->
              null
          }
        val intento = azione ?: Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pacchetto)
        // Starting an activity from a context that is not an Activity requires a new task.
        intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
          contesto.startActivity(intento)
        } catch (e: Exception) {
          contesto.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pacchetto)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        }
      }

      AsyncFunction("chiediNotifiche") { promessa: Promise ->
        val contesto = contesto
        // Below API 33 there is no runtime notification permission, so the current enabled state
        // is returned at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          promessa.resolve(RicevitoreSveglia.notificheAttive(contesto))
          return@AsyncFunction
        }
        Permissions.askForPermissionsWithPermissionsManager(
          appContext.permissions,
          object : Promise {
            // The permission result itself is ignored. JS receives whether notifications are
            // enabled now.
            override fun resolve(value: Any?) {
              promessa.resolve(RicevitoreSveglia.notificheAttive(contesto))
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
              promessa.reject(code, message, cause)
            }
          },
          Manifest.permission.POST_NOTIFICATIONS,
        )
      }

      // Programma una sveglia di prova fra il numero di secondi indicato.
      Function("prova") { secondi: Int ->
        val momento = System.currentTimeMillis() + secondi * 1000L
        val orario =
          Instant
            .ofEpochMilli(momento)
            .atZone(ZoneId.systemDefault())
            .let { "%02d:%02d".format(it.hour, it.minute) }
        Pianificatore.programma(contesto, Pianificatore.CHIAVE_PROVA, orario, momento, momento, false)
      }

      Function("conferme") {
        Archivio.conferme(contesto).map {
          // Long timestamps become Double, because JS numbers are doubles.
          mapOf<String, Any?>("orario" to it.orario, "previsto" to it.previsto.toDouble(), "momento" to it.momento.toDouble())
        }
      }

      Function("togliConferme") { istanti: List<Double> ->
        Archivio.togliConferme(contesto, istanti.map { it.toLong() }.toSet())
      }
    }
}
