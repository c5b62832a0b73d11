/*
 * Stand-in for Expo's Permissions interface: asks Android for permissions and answers a promise
 * with whether each is granted.
 */
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  companion object {
    @JvmStatic
    fun askForPermissionsWithPermissionsManager(
      permissionsManager: Permissions?,
      promise: Promise,
      vararg permissions: String,
    ) {
      if (permissionsManager == null) {
        promise.reject("E_NO_PERMISSIONS", "Permissions module is null.", null)
        return
      }
      permissionsManager.askForPermissions({ promise.resolve(it) }, *permissions)
    }
  }
}
