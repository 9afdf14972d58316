package com.midazo.s7fun7

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ServiceStub
import java.time.Duration

// What the device does around the app under Robolectric, for the start and the tests
object Host {
    val launcher: Intent get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    // launches LoginActivity with the stand-ins of stubs/ serving
    fun launch(intent: Intent = launcher): LoginActivity {
        ServiceStub.install()
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    // launches it and lets it fetch the app info and the public IP, and take the IP up 3 s later
    fun open(intent: Intent = launcher): LoginActivity {
        val activity = launch(intent)
        await("app info and public IP") { activity.apiVersion != "" && prefs(activity).contains("publicip") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return activity
    }

    // taps the view and waits for what it brings: the screen it opens, or else a new dialog (then null)
    fun tap(activity: LoginActivity, id: Int): Intent? {
        val dialog = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(id).performClick()
        await("the app's answer") {
            shadowOf(activity).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != dialog
        }
        return shadowOf(activity).nextStartedActivity
    }

    fun prefs(activity: LoginActivity) = activity.getPreferences(Context.MODE_PRIVATE)

    // runs the main looper until done() holds, while the network threads answer
    fun await(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }
}
