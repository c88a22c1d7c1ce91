/*
 * Builds the app's navigation graph: a four-step onboarding flow that ends in a tabbed home shell,
 * plus rule-detail and developer-tools screens opened from the settings tab. Each screen reads
 * GuardAppViewModel state through collectAsState, so it recomposes when that state changes. User
 * edits go to view-model methods, while saving and system-level work go through the
 * GuardAppActions callbacks. During onboarding, choices only change the view model until the final
 * step calls onSaveSettings. In the settings tab, each change is saved right away.
 */
package dev.peldator.guard.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dev.peldator.guard.ui.components.FoxBottomNav
import dev.peldator.guard.ui.components.FoxScaffold
import dev.peldator.guard.ui.components.GuardTab
import dev.peldator.guard.ui.dashboard.GuardHomeScreen
import dev.peldator.guard.ui.onboarding.OnboardingAppsScreen
import dev.peldator.guard.ui.onboarding.OnboardingIntensityScreen
import dev.peldator.guard.ui.onboarding.OnboardingNightWindowScreen
import dev.peldator.guard.ui.onboarding.OnboardingWelcomeScreen
import dev.peldator.guard.ui.records.RecordsScreen
import dev.peldator.guard.ui.settings.DeveloperToolsScreen
import dev.peldator.guard.ui.settings.RuleDetailScreen
import dev.peldator.guard.ui.settings.SettingsScreen

/**
 * Entry composable for the app UI; by default the view model is obtained through its own factory.
 */
@Composable
fun GuardAppRoot(
    actions: GuardAppActions,
    viewModel: GuardAppViewModel = viewModel(factory = GuardAppViewModel.factory),
) {
    val onboardingDone by viewModel.onboardingDone.collectAsState()
    val armedByUser by viewModel.armedByUser.collectAsState()
    val navController = rememberNavController()
    // remember has no keys, so the start destination is chosen once, on first composition, from
    // the values collected then; later changes to either flag do not re-route. Both flags must be
    // true to skip onboarding: onboardingDone true with armedByUser false still starts at
    // OnboardingWelcome.
    val startDestination = remember {
        if (onboardingDone && armedByUser) GuardDestination.HomeShell else GuardDestination.OnboardingWelcome
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(GuardDestination.OnboardingWelcome) {
            // The welcome screen only moves forward; the next onboarding steps stack on top of it,
            // so their onBack pops return to it.
            OnboardingWelcomeScreen { navController.navigate(GuardDestination.OnboardingApps) }
        }
        composable(GuardDestination.OnboardingApps) {
            val settings by viewModel.settings.collectAsState()
            // Toggling an app here only updates the view model; nothing is saved until onboarding
            // finishes.
            OnboardingAppsScreen(
                selectedPackages = settings.enabledAppIds,
                onToggleApp = { viewModel.toggleApp(it.packageName) },
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(GuardDestination.OnboardingNightWindow) },
            )
        }
        composable(GuardDestination.OnboardingNightWindow) {
            val settings by viewModel.settings.collectAsState()
            OnboardingNightWindowScreen(
                selected = settings.nightWindowPreset,
                onSelect = viewModel::selectNightWindow,
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(GuardDestination.OnboardingIntensity) },
            )
        }
        // Last onboarding step; its onFinish is the only place in the onboarding flow that saves
        // settings.
        composable(GuardDestination.OnboardingIntensity) {
            val settings by viewModel.settings.collectAsState()
            OnboardingIntensityScreen(
                selected = settings.intensityLevel,
                onSelect = viewModel::selectIntensity,
                onBack = { navController.popBackStack() },
                onFinish = {
                    actions.onSaveSettings()
                    navController.navigate(GuardDestination.HomeShell) {
                        // Clears Welcome, Apps, NightWindow and Intensity from the back stack, so
                        // Back from the home shell does not return to onboarding.
                        popUpTo(GuardDestination.OnboardingWelcome) { inclusive = true }
                    }
                },
            )
        }
        // The shell receives the nav controller only so the settings tab can push RuleDetail or
        // DeveloperTools on top of it.
        composable(GuardDestination.HomeShell) {
            HomeShell(
                navController = navController,
                viewModel = viewModel,
                actions = actions,
            )
        }
        // Rule edits here are saved only through onCommitChanges; Back without saving leaves the
        // changes in the view model but unsaved.
        composable(GuardDestination.RuleDetail) {
            val settings by viewModel.settings.collectAsState()
            RuleDetailScreen(
                settings = settings,
                onBack = { navController.popBackStack() },
                onSetPutDownLockDelayMinutes = viewModel::setPutDownLockDelayMinutes,
                onSetBatteryFloor = viewModel::setBatteryFloor,
                onCommitChanges = actions.onSaveSettings,
            )
        }
        // The export, import, clear and permission callbacks pass straight through to actions;
        // only the anonymized-export toggle is held in the view model.
        composable(GuardDestination.DeveloperTools) {
            val capabilities by viewModel.capabilities.collectAsState()
            val runtimeSnapshot by viewModel.runtimeSnapshot.collectAsState()
            val runtimeEvents by viewModel.runtimeEvents.collectAsState()
            val exportAnonymized by viewModel.exportAnonymized.collectAsState()
            DeveloperToolsScreen(
                capabilities = capabilities,
                runtimeSnapshot = runtimeSnapshot,
                runtimeEvents = runtimeEvents,
                exportAnonymized = exportAnonymized,
                onBack = { navController.popBackStack() },
                onExportAnonymizedChange = viewModel::setExportAnonymized,
                onExportRuntimeEvents = actions.onExportRuntimeEvents,
                onExportRuntimeEventsJson = actions.onExportRuntimeEventsJson,
                onImportRuntimeEventsJson = actions.onImportRuntimeEventsJson,
                onCopyRuntimeEvents = actions.onCopyRuntimeEvents,
                onClearRuntimeEvents = actions.onClearRuntimeEvents,
                onRunPermissionGuide = actions.onRunPermissionGuide,
                onOpenUsageAccess = actions.onOpenUsageAccess,
                onRequestActivityRecognition = actions.onRequestActivityRecognition,
                onOpenDeviceAdmin = actions.onOpenDeviceAdmin,
                onRequestNotifications = actions.onRequestNotifications,
                onOpenBatteryOptimization = actions.onOpenBatteryOptimization,
            )
        }
    }
}

/**
 * Switches tabs through viewModel.currentTab rather than through navigation, so changing tabs adds
 * no back stack entries. The selected tab lasts as long as the view model does.
 */
@Composable
private fun HomeShell(
    navController: NavHostController,
    viewModel: GuardAppViewModel,
    actions: GuardAppActions,
) {
    val settings by viewModel.settings.collectAsState()
    val capabilities by viewModel.capabilities.collectAsState()
    val runtimeSnapshot by viewModel.runtimeSnapshot.collectAsState()
    val runtimeEvents by viewModel.runtimeEvents.collectAsState()
    val serviceArmed by viewModel.serviceArmed.collectAsState()
    val currentTab by viewModel.currentTab.collectAsState()

    FoxScaffold(
        bottomBar = {
            FoxBottomNav(
                current = when (currentTab) {
                    ShellTab.GUARD -> GuardTab.Guard
                    ShellTab.RECORDS -> GuardTab.Records
                    ShellTab.SETTINGS -> GuardTab.Settings
                },
                onSelect = { tab ->
                    viewModel.selectTab(
                        when (tab) {
                            GuardTab.Guard -> ShellTab.GUARD
                            GuardTab.Records -> ShellTab.RECORDS
                            GuardTab.Settings -> ShellTab.SETTINGS
                        },
                    )
                },
            )
        },
    ) {
        // Only the selected tab's screen is composed; switching tabs replaces it.
        when (currentTab) {
            ShellTab.GUARD -> GuardHomeScreen(
                settings = settings,
                capabilities = capabilities,
                runtimeSnapshot = runtimeSnapshot,
                serviceArmed = serviceArmed,
                onStartGuard = {
                    actions.onSaveSettings()
                    actions.onStartGuard()
                },
                onStopGuard = actions.onStopGuard,
                onRunPermissionGuide = actions.onRunPermissionGuide,
            )

            ShellTab.RECORDS -> RecordsScreen(
                runtimeEvents = runtimeEvents,
            )

            // Each handler changes the view model first and then saves, so every single change in
            // this tab is saved on its own. This differs from onboarding and RuleDetail, where
            // saving is a separate step.
            ShellTab.SETTINGS -> SettingsScreen(
                settings = settings,
                onToggleApp = { target ->
                    viewModel.toggleApp(target.packageName)
                    actions.onSaveSettings()
                },
                onSelectNightWindow = { preset ->
                    viewModel.selectNightWindow(preset)
                    actions.onSaveSettings()
                },
                onSelectIntensity = { intensity ->
                    viewModel.selectIntensity(intensity)
                    actions.onSaveSettings()
                },
                onOpenRuleDetail = { navController.navigate(GuardDestination.RuleDetail) },
                onOpenDeveloperTools = { navController.navigate(GuardDestination.DeveloperTools) },
            )
        }
    }
}
