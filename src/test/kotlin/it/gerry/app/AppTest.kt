package it.gerry.app

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  private fun apri(): MainActivity {
    val intento = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intento).setup().get()
  }

  @Test
  fun `l'avvio carica React Native, avvisa Expo e tiene un solo host con GerryPromemoria`() {
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    assertSame(app.reactHost, app.reactHost)
    assertEquals(emptyList<Any>(), app.reactHost.callFunction("GerryPromemoria", "conferme"))
    val nuova = Configuration(app.resources.configuration)
    app.onConfigurationChanged(nuova)
    assertSame(nuova, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun `la schermata principale ha il tema dell'app e fa girare main`() {
    val attivita = apri()
    assertEquals(R.style.AppTheme, ReflectionHelpers.callInstanceMethod<Int>(attivita, "getThemeResId"))
    val involucro = attivita.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(involucro.delegate is DefaultReactActivityDelegate)
    assertEquals("main", app.reactHost.componentName)
  }

  @Test
  fun `Indietro fa il predefinito dalle versioni nuove`() {
    val attivita = apri()
    attivita.onBackPressed()
    assertTrue(attivita.isFinishing)
    assertFalse(shadowOf(attivita).isTaskMovedToBack)
  }

  @Test
  fun `Indietro fino ad Android 11 manda il compito in background, se no fa il predefinito`() {
    val versione = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val radice = apri()
      radice.onBackPressed()
      assertTrue(shadowOf(radice).isTaskMovedToBack)
      assertFalse(radice.isFinishing)
      val altra = apri()
      shadowOf(altra).setIsTaskRoot(false)
      altra.onBackPressed()
      assertTrue(altra.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", versione)
    }
  }
}
