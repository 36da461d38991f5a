/*
 * Re-reads the session's billing status with the same call as the initial billing load.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.loadBillingStatusAfterPayment(): BillingStatusResult =
    api.loadBillingStatus(sessionToken)
