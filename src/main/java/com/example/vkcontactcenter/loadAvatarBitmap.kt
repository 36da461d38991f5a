/*
 * Downloads and decodes an image from a URL and closes the stream; undecodable data yields null.
 */
package com.example.vkcontactcenter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal suspend fun loadAvatarBitmap(url: String): Bitmap? =
    URL(url).openStream().use { input ->
        BitmapFactory.decodeStream(input)
    }
