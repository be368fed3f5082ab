package ge.devtool.app.model

/** The platform of a device. */
enum class DevicePlatform { ANDROID, IOS }
