/*
 * Loads billing status and plans, stores both on the activity, then renders the plans into the
 * dialog along with the email field. Any failure leaves the stored values unchanged and only shows
 * a status message.
 */
package com.example.vkcontactcenter

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadBillingPlans(layout: LinearLayout, emailInput: EditText, dialog: AlertDialog) {
    // Only the request runs on the IO dispatcher; the handlers below run back on the caller's
    // dispatcher.
    runCatching { withContext(Dispatchers.IO) { loadBillingStatus() } }
        .onSuccess { response ->
            billingStatus = response.billing
            billingPlans = response.plans
            renderBillingPlans(layout, emailInput, dialog, response.plans)
        }
        .onFailure { error -> status(error.message ?: "Не удалось загрузить тарифы") }
}
