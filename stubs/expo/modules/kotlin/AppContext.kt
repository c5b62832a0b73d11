/*
 * Stand-in for Expo's AppContext: what a module reaches Android through. reactContext is the
 * application's context until the host is destroyed; permissions answers with the state that
 * Android reports for each permission asked (no dialog is shown here).
 */
package expo.modules.kotlin

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions

class AppContext(context: Context) {
  var reactContext: Context? = context
    internal set

  val permissions: Permissions? = object : Permissions {
    override fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String) {
      listener(permissions.associateWith { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
    }
  }
}
