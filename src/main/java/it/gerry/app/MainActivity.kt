/*
 * Runs the app's single React Native screen. The activity applies its theme and renders the
 * JavaScript component registered as "main" through an Expo-wrapped default delegate. It also
 * changes what Back does when JavaScript leaves the press unhandled.
 */
package it.gerry.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Imposta il tema dell'app prima di super.onCreate; lo stato salvato non viene ripristinato.
    setTheme(R.style.AppTheme)
    super.onCreate(null)
  }

  /**
   * Restituisce il nome del componente principale registrato da JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Restituisce la ReactActivityDelegate dell'attività, avvolta da Expo.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and below, the task is sent to the background instead of the activity
    // finishing. moveTaskToBack(false) acts only when this activity is the task's root, so a false
    // result falls back to the default behaviour.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // non sono riuscito a spostare l'attività in background - in caso di errore invocare il comportamento predefinito
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
