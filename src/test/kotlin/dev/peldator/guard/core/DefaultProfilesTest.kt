/*
 * Checks that each IntensityLevel, applied to default GuardSettings, yields a GuardConfig with
 * that level's numbers, and that the enabled app set passes through unchanged.
 */
package dev.peldator.guard.core

import dev.peldator.guard.data.GuardSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultProfilesTest {
    @Test
    fun guardConfigCarriesEachLevelsRoundsWarningAndConfirmWindow() {
        // Each list is confirmRounds, preActionWarningSeconds, confirmWindowSeconds, the same
        // order as the list built in the assertion; for example STRICT has no confirm rounds, an 8
        // s warning and a 1 s window.
        val expected = mapOf(
            IntensityLevel.LIGHT to listOf(1, 20, 10),
            IntensityLevel.STANDARD to listOf(2, 10, 2),
            IntensityLevel.STRICT to listOf(0, 8, 1),
        )
        expected.forEach { (level, values) ->
            val settings = GuardSettings().withIntensity(level)
            val config = settings.toGuardConfig()
            assertEquals(level.name, values, listOf(config.confirmRounds, config.preActionWarningSeconds, config.confirmWindowSeconds))
            assertEquals(settings.enabledAppIds, config.enabledApps)
        }
    }
}
