/*
 * Checks canonicalPackageOf: a known alias resolves to TikTok's main package, and a package it
 * does not know comes back unchanged.
 */
package dev.peldator.guard.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ShortVideoAppPresetTest {
    @Test
    fun aliasMapsToItsMainPackageAndUnknownStaysUnchanged() {
        assertEquals(ShortVideoAppPreset.TIKTOK.packageName, ShortVideoAppPreset.canonicalPackageOf("com.ss.android.ugc.trill"))
        assertEquals("com.example.other", ShortVideoAppPreset.canonicalPackageOf("com.example.other"))
    }
}
