/*
 * Runs as one Robolectric test, so the login screen can be worked without a device. The activity
 * is opened through Host, its state is printed as text and drawn into a picture, and only then
 * does each system property that is set add its tap; an absent property skips its step.
 */
package com.midazo.s7fun7

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

// The app's start, with Robolectric as its host (see README): it serves the stand-ins of stubs/, launches
// LoginActivity as the launcher does, plays the device's part (the decoder's answer, the video surface),
// prints what the screen shows, saves target/login.png, then does what -Dflag, -Dusername and -Dregister ask.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Maps each -Dflag value to its flag view; a value not in the map makes getValue throw.
     */
    private val flags = mapOf("cn" to R.id.ivFlagCn, "en" to R.id.ivFlagEn, "kh" to R.id.ivFlagKh, "ma" to R.id.ivFlagMa, "vn" to R.id.ivFlagVn)

    @Test
    fun start() {
        // Every media file is reported as 1000 ms long with no preparation delay, so the player
        // can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = Host.open()
        val surface = shadowOf(activity.findViewById<SurfaceView>(R.id.videoView)).fakeSurfaceHolder
        // Robolectric makes no real surface, so each registered callback is told by hand that the
        // surface now exists.
        surface.callbacks.forEach { it.surfaceCreated(surface) }
        System.getProperty("flag")?.let { activity.findViewById<View>(flags.getValue(it)).performClick() }

        // The player is read by reflection from a field named $mediaPlayer on the first callback,
        // so this fails if that callback holds no such field.
        val player = surface.callbacks.first().let { it.javaClass.getDeclaredField("\$mediaPlayer").apply { isAccessible = true }.get(it) }
        fun view(id: Int) = activity.findViewById<TextView>(id)
        println("""
            |version:  ${view(R.id.tvVersion).text}
            |buttons:  [${view(R.id.btnRegister).text}] [${view(R.id.tvProgressbar).text}]
            |username: '${view(R.id.txtusername).text}' (hint ${view(R.id.txtusername).hint})
            |password: '${view(R.id.txtpwd).text}' (hint ${view(R.id.txtpwd).hint})
            |flag lit: ${flags.filterValues { activity.findViewById<View>(it).alpha == 1f }.keys}
            |video:    playing ${(player as MediaPlayer).isPlaying}, looping ${player.isLooping}
            |app info: android_version ${activity.apiVersion}, android_link ${activity.androidlink}, new_tab ${activity.newtab}, domain ${activity.httpUri}
            |publicip: ${Host.prefs(activity).getString("publicip", null)}""".trimMargin())
        val decor = activity.window.decorView
        // The picture takes the decor view's laid-out size; native graphics mode draws real pixels
        // into it.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative, so a target folder must exist under the working directory, or the
        // write throws.
        File("target/login.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/login.png")

        System.getProperty("username")?.let {
            view(R.id.txtusername).text = it
            // The password is empty when -Dpassword is absent.
            view(R.id.txtpwd).text = System.getProperty("password", "")
            outcome(activity, R.id.btnLoginProgress)
        }
        // Register is tapped after any login, on the same activity.
        if (System.getProperty("register") != null) outcome(activity, R.id.btnRegister)
    }

    // taps the view and prints the screen it opens, or the dialog it shows
    private fun outcome(activity: LoginActivity, id: Int) {
        // A started screen takes priority; the latest dialog is only looked at when none opened.
        val started = Host.tap(activity, id)
        val dialog = ShadowDialog.getLatestDialog()
        println(when {
            // Lists every extra of the opened screen, one per indented line.
            started != null -> "opened:   ${started.component?.className}\n  " + started.extras!!.keySet().joinToString("\n  ") { "$it = ${started.extras!!.get(it)}" }
            // The install dialog is told apart by having btnInstall; any other dialog prints its
            // title and content.
            dialog.findViewById<View>(R.id.btnInstall) != null -> "dialog:   install ${activity.androidlink}"
            else -> "dialog:   ${dialog.findViewById<TextView>(R.id.tvTitle).text}: ${dialog.findViewById<TextView>(R.id.tvContent).text}"
        })
    }
}
