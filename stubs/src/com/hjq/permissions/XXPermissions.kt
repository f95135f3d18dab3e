// Stand-in for XXPermissions (not served): asks the platform for the permissions through the
// activity's result registry and calls back granted or denied.
package com.hjq.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.UUID

object Permission {
    const val CAMERA = Manifest.permission.CAMERA
    const val READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
    const val WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
}

fun interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>?, all: Boolean)

    fun onDenied(permissions: MutableList<String>?, never: Boolean) {}
}

class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()

    fun permission(permission: String) = apply { permissions.add(permission) }

    /**
     * Nothing here checks that the requested permissions are declared in the manifest, unlike
     * XXPermissions, which throws in debug builds when one is not.
     */
    fun request(callback: OnPermissionCallback) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback.onGranted(permissions.toMutableList(), true)
            return
        }
        val activity = context as ComponentActivity
        activity.activityResultRegistry.register(
            "XXPermissions-" + UUID.randomUUID(), ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val granted = permissions.filter { it !in missing || result[it] == true }.toMutableList()
            val denied = permissions.filter { it !in granted }.toMutableList()
            if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
            if (denied.isNotEmpty()) {
                callback.onDenied(denied, denied.none { activity.shouldShowRequestPermissionRationale(it) })
            }
        }.launch(missing.toTypedArray())
    }

    companion object {
        fun with(context: Context) = XXPermissions(context)
    }
}
