package com.velmeren.Helpers.Permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.velmeren.isskit.Helpers.ActivityManagerBase
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Callback

/**
 * The runtime permission to find and connect Bluetooth devices (card readers, printers): on
 * Android 12 and later the nearby-devices permissions, before that the location one. A request
 * goes out through BroadcastManager; the activity hands the answer back to handlePermissionAccess.
 */
object BluetoothPermissionHelper {

    private const val REQUEST_CODE = 107

    private var pendingCallback: Callback<Void>? = null

    private val permissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasPermission(): Boolean {
        val context = ActivityManagerBase.getApplicationContext() ?: return false
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Asks for the permission; the callback succeeds once it is granted and fails when refused.
     */
    fun requestPermission(callback: Callback<Void>) {
        if (hasPermission()) {
            callback.onSuccess(null)
            return
        }
        pendingCallback = callback
        BroadcastManager.requestPermissions(REQUEST_CODE, *permissions)
    }

    /**
     * @return true when the answer was to this helper's request
     */
    fun handlePermissionAccess(requestCode: Int, isPermissionGranted: Boolean): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }
        val callback = pendingCallback
        pendingCallback = null
        if (isPermissionGranted) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(SecurityException("Bluetooth permission denied"))
        }
        return true
    }
}
