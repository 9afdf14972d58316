/*
 * Drives LoginActivity through Host against the ServiceStub servers and checks what each user
 * action brings: labels, saved credentials, the opened screen's extras, or the dialog shown.
 * Host.open waits for the app info and the public IP, while Host.launch doesn't wait, so tests
 * that need no network use launch. Host.tap returns the started Intent, or null when a new dialog
 * appeared instead.
 */
package com.midazo.s7fun7

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ServiceStub
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val ip = "0:0:0:0:0:0:0:1" // the caller's address, as the public-IP stand-in on [::1] sees it
    /**
     * The activity is expected to join the app info's new_tab list with "##", giving one string
     * with one separator for the two entries.
     */
    private val newtab = ServiceStub.newTab.joinToString("##")

    /**
     * Reads each view's current text as a String, in the order of the ids given.
     */
    private fun texts(activity: LoginActivity, vararg ids: Int) = ids.map { activity.findViewById<TextView>(it).text.toString() }

    /**
     * Four labels in a fixed order: Register button text, login label text, then the username and
     * password hints.
     */
    private fun labels(activity: LoginActivity) = texts(activity, R.id.btnRegister, R.id.tvProgressbar) +
        listOf(R.id.txtusername, R.id.txtpwd).map { activity.findViewById<TextView>(it).hint }

    /**
     * Reads from the activity's own preferences; a missing key gives null.
     */
    private fun saved(activity: LoginActivity) = listOf("username", "password").map { Host.prefs(activity).getString(it, null) }

    /**
     * Writes to the file named after the activity class, which Activity.getPreferences reads, so
     * it must run before launch; commit makes the write land before the next line.
     */
    private fun saveCredentials() = RuntimeEnvironment.getApplication().getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)
        .edit().putString("username", "demo").putString("password", "demo123").commit()

    // types the credentials, taps Login and gives the content of the dialog it brings
    private fun refusal(activity: LoginActivity, username: String, password: String): String {
        activity.findViewById<TextView>(R.id.txtusername).text = username
        activity.findViewById<TextView>(R.id.txtpwd).text = password
        // Null means no screen opened, so the wait ended on a new dialog, whose content is read
        // next.
        assertNull(Host.tap(activity, R.id.btnLoginProgress))
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvContent).text.toString()
    }

    @Test
    fun opensWithSavedCredentialsVersionEnglishAndFetchedInfo() {
        // Saved before open, so the fields are expected to be filled from preferences when the
        // screen is created.
        saveCredentials()
        val activity = Host.open()
        assertEquals(listOf("demo", "demo123", "v1.0"), texts(activity, R.id.txtusername, R.id.txtpwd, R.id.tvVersion))
        assertEquals(listOf("Register", "Login", "Username", "Password"), labels(activity))
        // Alpha 1 marks the current language's flag; with nothing chosen the language key defaults
        // to en.
        assertEquals(1f, activity.findViewById<View>(R.id.ivFlagEn).alpha)
        // pubIP and the saved publicip are both expected to hold the address the public-IP server
        // saw, which is what Host.open waited for.
        assertEquals(listOf(ServiceStub.domain, ServiceStub.androidLink, newtab, ip, ip),
            listOf(activity.httpUri, activity.androidlink, activity.newtab, activity.pubIP, Host.prefs(activity).getString("publicip", null)))
    }

    @Test
    fun flagRelabelsInItsLanguageAndTheNextStartKeepsIt() {
        val activity = Host.launch()
        // A flag tap relabels at once, without a relaunch.
        activity.findViewById<View>(R.id.ivFlagCn).performClick()
        assertEquals(listOf("注册", "登录", "用户名", "密码"), labels(activity))
        // The chosen flag goes to full alpha while the others, as the English one shows, drop to
        // 0.5.
        assertEquals(listOf(1f, 0.5f), listOf(R.id.ivFlagCn, R.id.ivFlagEn).map { activity.findViewById<View>(it).alpha })
        // A second launch with no flag tapped still shows Chinese, so the choice lasts across
        // starts.
        assertEquals(listOf("注册", "登录", "用户名", "密码"), labels(Host.launch()))
    }

    @Test
    fun heldAccountOpensMainWithTheEncryptedSession() {
        val activity = Host.open()
        activity.findViewById<TextView>(R.id.txtusername).text = "demo"
        activity.findViewById<TextView>(R.id.txtpwd).text = "demo123"
        // A correct password must open a screen, not a dialog, so null fails here.
        val main = Host.tap(activity, R.id.btnLoginProgress)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(listOf("1001", ServiceStub.domain, newtab), listOf("userid", "httpUri", "newtab").map { main.getStringExtra(it) })
        // Decrypts with a base64 PKCS#8 private key read from a test resource; it has to pair with
        // the public key in GlobalVariable for the check to pass.
        val key = KeyFactory.getInstance("RSA").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getDecoder().decode(javaClass.getResource("/private_key.txt")!!.readText().trim())))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
        // The extra is base64 with + / = swapped for . _ -; these replacements undo that, and the
        // MIME decoder also skips line breaks.
        val keys = main.getStringExtra("keys")!!.replace(".", "+").replace("_", "/").replace("-", "=")
        // The plaintext joins gweb_id, username, password, public IP, fromWhere, session id and
        // user id with **, e.g. 1**demo**demo123**<ip>**android**<sessid>**1001.
        assertEquals("1**demo**demo123**$ip**android**${main.getStringExtra("sessid")}**1001",
            String(cipher.doFinal(Base64.getMimeDecoder().decode(keys))))
        assertEquals(listOf("demo", ""), saved(activity)) // the password isn't kept
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startedOfflineAsksForThePublicIpOnATapAndThenLogsIn() {
        saveCredentials()
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = network.activeNetworkInfo
        // Only the launch sees the offline state; the saved network info is put back right after.
        shadowOf(network).setActiveNetworkInfo(null)
        val activity = Host.launch()
        shadowOf(network).setActiveNetworkInfo(online)
        // This first tap is expected only to fetch the IP, so the test waits for pubIP rather than
        // for a screen.
        activity.findViewById<View>(R.id.btnLoginProgress).performClick()
        Host.await("public IP") { activity.pubIP == ip }
        // The saved credentials let the second tap log in without typing.
        assertEquals(MainActivity::class.java.name, Host.tap(activity, R.id.btnLoginProgress)!!.component!!.className)
    }

    @Test
    fun refusedLoginShowsItsDialogAndCancelClosesIt() {
        val activity = Host.open()
        assertEquals("Please input your data", refusal(activity, "", ""))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        // This counts one failure for player on the shared account state; MAX_FAILS failures in a
        // row would change the refusal.
        assertEquals("Username and password not match", refusal(activity, "player", "wrong"))
        // The network goes off after open, so the next tap is expected to report no internet even
        // with player's right password.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("Please turn on your internet", refusal(activity, "player", "player123"))
    }

    @Test
    fun otherServiceVersionPromptsTheInstall() {
        val version = ServiceStub.androidVersion
        // androidVersion is shared state on an object, so finally restores it; later tests in the
        // same run would otherwise see 2.0.
        ServiceStub.androidVersion = "2.0"
        try {
            val activity = Host.open()
            // With a service version other than the app's, Login brings a dialog instead of a
            // screen.
            assertNull(Host.tap(activity, R.id.btnLoginProgress))
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnInstall).performClick()
            val install = shadowOf(activity).nextStartedActivity
            // Install is expected to open a VIEW intent on the android_link from the app info.
            assertEquals(listOf(Intent.ACTION_VIEW, ServiceStub.androidLink), listOf(install.action, install.dataString))
        } finally {
            ServiceStub.androidVersion = version
        }
    }

    @Test
    fun registerOpensRegisterWithItsExtras() {
        val activity = Host.open()
        val direct = Host.tap(activity, R.id.btnRegister)!!
        activity.apiVersion = "" // tapped before the app info is in: it is fetched first
        // The same checks run on the screen opened directly and on the one opened after the
        // refetch.
        for (register in listOf(direct, Host.tap(activity, R.id.btnRegister)!!)) {
            assertEquals(RegisterActivity::class.java.name, register.component!!.className)
            assertEquals(listOf(ip, ServiceStub.domain, newtab), listOf("pubIP", "httpUri", "newtab").map { register.getStringExtra(it) })
        }
    }

    @Test
    fun helloNinetyNineClearsSavedCredentials() {
        saveCredentials()
        // The hello extra of 99 is expected to blank both saved fields: empty strings, since
        // removed keys would read as null.
        assertEquals(listOf("", ""), saved(Host.launch(Host.launcher.putExtra("hello", "99"))))
    }

    @Test
    fun backgroundTapRestoresFullScreenAndBackKeepsTheScreen() {
        val activity = Host.launch()
        // Clearing the flags first shows that the tap itself set full screen.
        val decor = activity.window.decorView.apply { systemUiVisibility = 0 }
        activity.findViewById<View>(R.id.linear_login).performClick()
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        // Back is expected to be swallowed, leaving the activity unfinished.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
