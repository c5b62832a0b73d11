/*
 * Stand-in for Expo's ExpoReactHostFactory. The host it builds runs no JavaScript: it creates each
 * Expo module of the packages once, with an AppContext on the application's context, builds its
 * definition, and lets a caller call the module's functions by name as JavaScript would.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packages)

  private class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
    private val appContext = AppContext(context)

    private val modules: Map<String, ModuleDefinitionData> =
      packages.filterIsInstance<ExpoModulesPackage>()
        .flatMap { it.modules }
        .map { classe ->
          val modulo = classe.getDeclaredConstructor().newInstance()
          modulo.appContext = appContext
          modulo.definition()
        }
        .associateBy { it.name }

    override var componentName: String? = null

    override fun start(moduleName: String) {
      componentName = moduleName
    }

    override fun callFunction(moduleName: String, functionName: String, vararg args: Any?): Any? {
      val modulo = requireNotNull(modules[moduleName]) { "no native module $moduleName" }
      val funzione = requireNotNull(modulo.functions[functionName]) { "no function $moduleName.$functionName" }
      return funzione.call(args.toList())
    }

    override fun destroy() {
      appContext.reactContext = null
    }
  }
}
