/*
 * Checks the decision label that NightGuardOrchestrator.buildPreview gives for default settings at
 * two tiers, with every capability granted so no missing permission can change the result.
 */
package dev.peldator.guard.service

import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.permissions.GuardCapabilitySnapshot
import org.junit.Assert.assertEquals
import org.junit.Test

class NightGuardOrchestratorTest {
    /**
     * The arguments follow the GuardCapabilitySnapshot constructor order, and all six are true.
     */
    private val allGranted = GuardCapabilitySnapshot(true, true, true, true, true, true)

    private fun decisionLabel(level: IntensityLevel) =
        NightGuardOrchestrator().buildPreview(GuardSettings().withIntensity(level), allGranted).decisionLabel

    @Test
    fun standardPreviewAdvancesToWarningAndStrictActs() {
        assertEquals("下一步会走到轻轻提醒", decisionLabel(IntensityLevel.STANDARD))
        assertEquals("按这个样子，小狐会帮你合上屏", decisionLabel(IntensityLevel.STRICT))
    }
}
