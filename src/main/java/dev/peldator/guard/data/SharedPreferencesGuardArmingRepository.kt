/*
 * Persists one flag, whether the user armed the guard, in its own private preferences file,
 * separate from the settings file.
 */
package dev.peldator.guard.data

import android.content.Context

class SharedPreferencesGuardArmingRepository(
    context: Context,
) {
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Reads false when nothing has been saved yet.
     */
    fun loadArmedByUser(): Boolean = preferences.getBoolean(KEY_ARMED_BY_USER, false)

    fun saveArmedByUser(armed: Boolean) {
        preferences.edit().putBoolean(KEY_ARMED_BY_USER, armed).apply()
    }

    private companion object {
        const val PREF_NAME = "guard_state"
        const val KEY_ARMED_BY_USER = "armed_by_user"
    }
}
