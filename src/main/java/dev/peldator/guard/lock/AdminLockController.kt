/*
 * Wraps the device policy service for this app's admin receiver component, so callers can lock the
 * screen at once or cap the auto-lock timeout. Each action first checks that the admin is active.
 * If it is not, the action does nothing and returns false, and a negative timeout is raised to 0.
 */
package dev.peldator.guard.lock

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

class AdminLockController(private val context: Context) {
    private val policyManager: DevicePolicyManager = context.getSystemService(DevicePolicyManager::class.java)
    private val adminComponent = ComponentName(context, PeldaTorAdminReceiver::class.java)

    fun isEnabled(): Boolean {
        return policyManager.isAdminActive(adminComponent)
    }

    fun lockNow(): Boolean {
        if (!isEnabled()) return false
        policyManager.lockNow()
        return true
    }

    fun setMaximumTimeToLock(maximumTimeToLockMillis: Long): Boolean {
        if (!isEnabled()) return false
        policyManager.setMaximumTimeToLock(adminComponent, maximumTimeToLockMillis.coerceAtLeast(0))
        return true
    }
}
