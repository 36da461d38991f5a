/*
 * Resolves a raw community value string into a community through the api.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.resolveManualCommunity(value: String): ResolvedCommunity =
    api.resolveCommunity(sessionToken, value)
