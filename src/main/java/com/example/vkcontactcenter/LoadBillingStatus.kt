/*
 * Fetches the current session's billing status together with the available plans.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.loadBillingStatus(): BillingStatusResult = api.loadBillingStatus(sessionToken)
