package com.example.vkcontactcenter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the app in Robolectric against the backend stand-in and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val backend = Backend(RuntimeEnvironment.getApplication().getString(R.string.api_base_url))
        backend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("--- screen")
        print(activity.window.decorView)
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("--- dialog")
            print(it.window!!.decorView)
        }
        backend.stop()
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("[${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
