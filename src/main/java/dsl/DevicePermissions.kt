/*
 * Lists the permission names a script can name, each tagged with the platform it belongs to, and
 * answers whether a name applies to a given device platform. The two private name sets are built
 * once from this list when the file is initialised. isSupported looks only at the set for the
 * opposite platform, so it rejects just the names tied to the other platform.
 */
package dsl

import ge.devtool.app.model.DevicePlatform

/**
 * Entries tagged BOTH go into neither platform-only set, so isSupported accepts them on both
 * platforms.
 */
val permissions: List<E2ePermission> = listOf(
    E2ePermission("camera", Platform2.BOTH, "Camera access"),
    E2ePermission("location", Platform2.BOTH, "Location services"),
    E2ePermission("microphone", Platform2.BOTH, "Microphone access"),
    E2ePermission("notifications", Platform2.BOTH, "Push notifications"),
    E2ePermission("photos", Platform2.BOTH, "Photo library"),
    E2ePermission("contacts", Platform2.BOTH, "Contacts access"),
    E2ePermission("calendar", Platform2.BOTH, "Calendar access"),
    E2ePermission("bluetooth", Platform2.BOTH, "Bluetooth access"),
    E2ePermission("health", Platform2.IOS, "HealthKit data"),
    E2ePermission("homekit", Platform2.IOS, "HomeKit devices"),
    E2ePermission("medialibrary", Platform2.IOS, "Apple Music library"),
    E2ePermission("motion", Platform2.IOS, "Motion & Fitness"),
    E2ePermission("reminders", Platform2.IOS, "Reminders access"),
    E2ePermission("siri", Platform2.IOS, "Siri integration"),
    E2ePermission("speech", Platform2.IOS, "Speech recognition"),
    E2ePermission("usertracking", Platform2.IOS, "App Tracking (ATT)"),
    E2ePermission("locationalways", Platform2.IOS, "Location, also in the background"),
    E2ePermission("photosadd", Platform2.IOS, "Add-only photo access"),
    E2ePermission("contactslimited", Platform2.IOS, "Limited contacts access"),
    E2ePermission("phone", Platform2.ANDROID, "Phone calls"),
    E2ePermission("storage", Platform2.ANDROID, "External storage"),
    E2ePermission("sms", Platform2.ANDROID, "SMS messages"),
)

/**
 * Names that exist only on iOS; checked when the target device runs Android.
 */
private val iosPermissionNames = permissions
    .filter { it.platform == Platform2.IOS }
    .map { it.name }
    .toSet()

/**
 * Names that exist only on Android; checked when the target device runs iOS.
 */
private val androidPermissionNames = permissions
    .filter { it.platform == Platform2.ANDROID }
    .map { it.name }
    .toSet()

/** True unless the permission exists only on the other platform. */
fun isSupported(name: String, platform: DevicePlatform): Boolean = when (platform) {
    // A name missing from the list is in neither set, so an unknown name also returns true here.
    DevicePlatform.ANDROID -> name !in iosPermissionNames
    DevicePlatform.IOS -> name !in androidPermissionNames
}
