/*
 * Tests isSupported against the permissions catalogue. Storage is Android only, health is iOS only
 * and camera is both, and a name missing from the catalogue counts as supported.
 */
package tools

import dsl.isSupported
import dsl.permissions
import ge.devtool.app.model.DevicePlatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PermissionsTest {

    @Test
    fun `isSupported answers per platform from the catalogue`() {
        assertTrue(permissions.any { it.name == "storage" })
        assertTrue(isSupported("storage", DevicePlatform.ANDROID))
        assertFalse(isSupported("storage", DevicePlatform.IOS))
        assertTrue(isSupported("health", DevicePlatform.IOS))
        assertFalse(isSupported("health", DevicePlatform.ANDROID))
        assertEquals(true, isSupported("camera", DevicePlatform.IOS) && isSupported("camera", DevicePlatform.ANDROID))
        assertTrue(isSupported("somethingNew", DevicePlatform.ANDROID))
    }
}
