// Stand-in for Flutter's engine, which is not served: the members the plugin calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners += listener
    }

    /** The host here starts no activity for a result, so it has none to hand on. */
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {}

    /** The host's activity hands its permission results here, as Flutter's activity does. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        permissionListeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
