package it.gerry.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * Avvia l'app come Android: l'Application del manifest, poi l'attività dell'intento di avvio.
 * Gira solo con `mvn test -Dtest=Avvio`.
 */
@RunWith(RobolectricTestRunner::class)
class Avvio {
  @Test
  fun avvia() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val intento = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val classe = Class.forName(intento.component!!.className) as Class<android.app.Activity>
    val attivita = Robolectric.buildActivity(classe, intento).setup().get()
    val tema = ReflectionHelpers.callInstanceMethod<Int>(attivita, "getThemeResId")
    println("Applicazione: ${app.javaClass.name} (${app.getString(R.string.app_name)})")
    println("Attività: ${attivita.javaClass.name}, tema ${app.resources.getResourceEntryName(tema)}")
    println("Componente React: ${app.reactHost.componentName}")
    println("GerryPromemoria.stato(): ${app.reactHost.callFunction("GerryPromemoria", "stato")}")
  }
}
