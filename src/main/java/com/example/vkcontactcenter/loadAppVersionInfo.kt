/*
 * Fetches app version information; unlike the other calls, no session token is passed.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.loadAppVersionInfo(): AppVersionInfo =
    api.loadAppVersion()
