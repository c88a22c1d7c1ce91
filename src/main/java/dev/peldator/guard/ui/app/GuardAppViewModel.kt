/*
 * Holds the app's UI state as StateFlows seeded at construction from shared-preferences-backed
 * repositories, an onboarding preference file and the permission checker. Settings edits change
 * only the in-memory copy until saveSettings or completeOnboarding writes it through the settings
 * repository. The runtime snapshot and events are re-read from the runtime repository on demand,
 * or every 1.5 seconds by a viewModelScope coroutine while the service is marked armed. Import and
 * clear helpers rewrite the stored runtime data, then refresh the flows so they match storage.
 * Tab, export anonymization and service-armed state are not persisted here.
 */
package dev.peldator.guard.ui.app

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.data.GuardRuntimeEvent
import dev.peldator.guard.data.GuardRuntimeSnapshot
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.data.NightWindowPreset
import dev.peldator.guard.data.SharedPreferencesGuardArmingRepository
import dev.peldator.guard.data.SharedPreferencesGuardRuntimeRepository
import dev.peldator.guard.data.SharedPreferencesGuardSettingsRepository
import dev.peldator.guard.permissions.GuardCapabilitySnapshot
import dev.peldator.guard.permissions.PermissionChecker

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GuardAppViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SharedPreferencesGuardSettingsRepository(application)
    private val runtimeRepository = SharedPreferencesGuardRuntimeRepository(application)
    private val armingRepository = SharedPreferencesGuardArmingRepository(application)
    /**
     * A separate preference file that holds only the onboarding-complete flag.
     */
    private val onboardingPrefs =
        application.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE)

    // ── state ─────────────────────────────────────────────────────────────
    private val _settings    = MutableStateFlow(settingsRepository.load())
    val settings: StateFlow<GuardSettings> = _settings.asStateFlow()

    private val _capabilities       = MutableStateFlow(PermissionChecker.snapshot(application))
    val capabilities: StateFlow<GuardCapabilitySnapshot> = _capabilities.asStateFlow()

    /**
     * Nullable because the repository may have no stored snapshot yet.
     */
    private val _runtimeSnapshot    = MutableStateFlow<GuardRuntimeSnapshot?>(runtimeRepository.loadOrNull())
    val runtimeSnapshot: StateFlow<GuardRuntimeSnapshot?> = _runtimeSnapshot.asStateFlow()

    private val _runtimeEvents      = MutableStateFlow(runtimeRepository.loadRecentEvents())
    val runtimeEvents: StateFlow<List<GuardRuntimeEvent>> = _runtimeEvents.asStateFlow()

    /**
     * Starts false for each new view model, so no polling runs until setServiceArmed(true) is
     * called.
     */
    private val _serviceArmed       = MutableStateFlow(false)
    val serviceArmed: StateFlow<Boolean> = _serviceArmed.asStateFlow()

    /**
     * Defaults to false when the key is absent, so a fresh install starts with onboarding not
     * done.
     */
    private val _onboardingDone = MutableStateFlow(
        onboardingPrefs.getBoolean(KEY_ONBOARDING_DONE, false)
    )
    val onboardingDone: StateFlow<Boolean> = _onboardingDone.asStateFlow()

    private val _armedByUser = MutableStateFlow(armingRepository.loadArmedByUser())
    val armedByUser: StateFlow<Boolean> = _armedByUser.asStateFlow()

    private val _currentTab = MutableStateFlow(ShellTab.GUARD)
    val currentTab: StateFlow<ShellTab> = _currentTab.asStateFlow()

    /**
     * Defaults to true for each new view model and is not saved anywhere.
     */
    private val _exportAnonymized = MutableStateFlow(true)
    val exportAnonymized: StateFlow<Boolean> = _exportAnonymized.asStateFlow()

    // ── companion ─────────────────────────────────────────────────────────
    companion object {
        private const val ONBOARDING_PREFS  = "phone_sleep_guard.onboarding"
        private const val KEY_ONBOARDING_DONE = "onboarding_done_v1"

        // Takes the Application from CreationExtras, so the provider must supply APPLICATION_KEY,
        // or checkNotNull throws IllegalStateException with the given message. modelClass is not
        // checked, so a request for any other class still gets a GuardAppViewModel cast to that
        // type.
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                val application = checkNotNull(extras[APPLICATION_KEY]) { "Application extras not present" }
                return GuardAppViewModel(application) as T
            }
        }
    }

    // ── runtime polling ───────────────────────────────────────────────────
    private fun launchRuntimePolling() {
        viewModelScope.launch {
            // The flag is re-checked once per pass, so after disarming, the loop ends only when
            // the current 1.5 s delay finishes. viewModelScope cancels it when the view model is
            // cleared.
            while (_serviceArmed.value) {
                refreshRuntime()
                delay(1_500)
            }
        }
    }

    fun refreshCapabilities() {
        _capabilities.value = PermissionChecker.snapshot(getApplication())
    }

    /**
     * Both values are read fresh from storage on each call. The poll loop, clearRuntimeEvents and
     * replaceRuntimeEvents all use this to resync the flows.
     */
    fun refreshRuntime() {
        _runtimeSnapshot.value = runtimeRepository.loadOrNull()
        _runtimeEvents.value   = runtimeRepository.loadRecentEvents()
    }

    fun setServiceArmed(armed: Boolean) {
        // Polling starts only on a false-to-true change, so repeated calls with true don't launch
        // extra loops.
        val changed = _serviceArmed.value != armed
        _serviceArmed.value = armed
        if (changed && armed) launchRuntimePolling()
    }

    // ── setters ───────────────────────────────────────────────────────────
    fun toggleApp(packageName: String) {
        // Each settings setter replaces the GuardSettings value in memory only; nothing is written
        // until saveSettings.
        _settings.value = _settings.value.toggleApp(packageName)
    }

    fun selectNightWindow(preset: NightWindowPreset) {
        _settings.value = _settings.value.copy(nightWindowPreset = preset)
    }

    fun selectIntensity(level: IntensityLevel) {
        _settings.value = _settings.value.withIntensity(level)
    }

    fun setPutDownLockDelayMinutes(minutes: Int) {
        _settings.value = _settings.value.withPutDownLockDelayMinutes(minutes)
    }

    fun setBatteryFloor(floor: Int) {
        _settings.value = _settings.value.copy(batteryReserveFloor = floor)
    }

    fun setAiAssist(enabled: Boolean) {
        _settings.value = _settings.value.copy(aiAssistEnabled = enabled)
    }

    fun saveSettings() {
        settingsRepository.save(_settings.value)
    }

    fun completeOnboarding() {
        // Settings are saved before the flag is set, so the choices made during onboarding are
        // stored. apply() writes the flag asynchronously, while the flow updates at once.
        saveSettings()
        onboardingPrefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
        _onboardingDone.value = true
    }

    fun resetOnboarding() {
        // Clears only the flag; saved settings are left as they are.
        onboardingPrefs.edit().putBoolean(KEY_ONBOARDING_DONE, false).apply()
        _onboardingDone.value = false
    }

    fun setArmedByUser(armed: Boolean) {
        _armedByUser.value = armed
    }

    fun selectTab(tab: ShellTab) {
        _currentTab.value = tab
    }

    fun setExportAnonymized(value: Boolean) {
        _exportAnonymized.value = value
    }

    fun clearRuntimeEvents() {
        // Reloads after clearing so the events flow reflects the cleared store.
        runtimeRepository.clearEvents()
        refreshRuntime()
    }

    // ── export / import helpers ───────────────────────────────────────────
    fun loadRuntimeEventsForExport(limit: Int = 60): List<GuardRuntimeEvent> =
        runtimeRepository.loadRecentEvents(limit)

    fun replaceRuntimeEvents(
        snapshot: GuardRuntimeSnapshot?,
        eventsNewestFirst: List<GuardRuntimeEvent>,
    ) {
        // Stored events are cleared before the given list is written. A null snapshot clears the
        // stored one rather than keeping the old one.
        runtimeRepository.clearEvents()
        runtimeRepository.replaceEventsFromNewestFirst(eventsNewestFirst)
        if (snapshot != null) runtimeRepository.save(snapshot) else runtimeRepository.clearSnapshot()
        refreshRuntime()
    }

    /**
     * Reads storage directly rather than the runtimeSnapshot flow, so it includes writes made
     * since the last refresh.
     */
    fun loadSnapshotForExport(): GuardRuntimeSnapshot? = runtimeRepository.loadOrNull()
}
