/*
 * Device admin receiver whose component AdminLockController checks and uses for policy calls.
 */
package dev.peldator.guard.lock

import android.app.admin.DeviceAdminReceiver

class PeldaTorAdminReceiver : DeviceAdminReceiver()
