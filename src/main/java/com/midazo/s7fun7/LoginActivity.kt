package com.midazo.s7fun7

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.s7fun7.adapter.MyPreference
import com.midazo.s7fun7.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in attachBaseContext, which runs before onCreate, so onCreate and showMessage can
     * read it.
     */
    lateinit var myPreference : MyPreference
    /**
     * Counts login-button taps. Only the tap that brings it to 1 starts a login, and several paths
     * reset it to 0, including alertDialog.
     */
    var countClick = 0
    /**
     * Set to 1 when an action finds no connection. The next online action then refetches app info
     * before going on, and it is reset to 0.
     */
    var wasOffline = 0

    /**
     * Hides the soft keyboard from the focused view, if there is one, and sets the window mode so
     * the keyboard stays hidden.
     */
    private fun hideKeyboard(activity: AppCompatActivity) {
        val mCurrentFocusedView = activity.currentFocus
        if (mCurrentFocusedView != null) {
            (activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager).hideSoftInputFromWindow(
                mCurrentFocusedView.windowToken, 0
            )
        }
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // hideStatusBar calls requestWindowFeature, which has to happen before setContentView
        // below, so this order must be kept.
        hideStatusBar()
        setFullScreen()

        setContentView(R.layout.activity_login)
        val cd = ConnectionDetector()

        // getPreferences is scoped to this activity, so the "username", "password" and "publicip"
        // keys are shared only with the other methods here.
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        // A missing key yields "", so on first run the fields start blank.
        findViewById<EditText>(R.id.txtusername).setText(sharedPref.getString("username","").toString())
        findViewById<EditText>(R.id.txtpwd).setText(sharedPref.getString("password","").toString())

        // Tapping the background dismisses the keyboard and reapplies the immersive flags.
        findViewById<LinearLayout>(R.id.linear_login).setOnClickListener {
            hideKeyboard(this)
            setFullScreen()
        }
        // The "hello" extra equal to "99" wipes the stored credentials. This runs after the fields
        // are filled, so it changes what a later launch reads.
        if(intent.getStringExtra("hello") == "99"){
            clearPreferences()
        }

        startVideoPlayBack()


        // While pubIP still holds the placeholder, the tap only asks for the IP again, and the
        // user must tap once more.
        findViewById<Button>(R.id.btnRegister).setOnClickListener {

            if(pubIP != "127.0.0.1") {
                val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
                intent.putExtra("pubIP", pubIP)
                intent.putExtra("httpUri", httpUri)
                intent.putExtra("newtab", newtab)

                // When online after being offline, or with mismatched versions, loadAppInfo type 2
                // refetches and then either prompts to install or opens RegisterActivity itself.
                // When offline, the register screen opens at once with the current fields.
                if(cd.isConnected(this)){
                    if(wasOffline == 1){
                        loadAppInfo(this, "","", 2)
                        wasOffline = 0
                    }else if(appVersion.trim() != apiVersion.trim()){
                        loadAppInfo(this, "","", 2)
                    }else {
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }else{
                    wasOffline = 1
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }

            }else{
                loadPublicIp()
            }
        }
        // Example: the first tap makes countClick 1 and logs in. A second tap before any reset
        // makes it 2 and only schedules a reset to 0 after 2000 ms.
        findViewById<View>(R.id.btnLoginProgress).setOnClickListener {
            if(pubIP != "127.0.0.1") {
                val circularProgressBar = findViewById<ProgressBar>(R.id.proCircular)
                // The spinner is hidden by the delayed task below after 2000 ms, whether or not a
                // request has finished.
                circularProgressBar.visibility = View.VISIBLE
                countClick++
                if (countClick == 1) {
                    val username: String = findViewById<EditText>(R.id.txtusername).text.toString()
                    val password: String = findViewById<EditText>(R.id.txtpwd).text.toString()

                    if(cd.isConnected(this)){
                        if(wasOffline == 1){
                            // Type 1 means the login happens inside loadAppInfo, and only if the
                            // refreshed versions match.
                            loadAppInfo(this, username, password, 1)
                            wasOffline = 0
                            countClick = 0
                        }else if(appVersion.trim() != apiVersion.trim()){
                            loadAppInfo(this, username, password, 1)
                            countClick = 0
                        }else {
                            login(username, password)
                        }
                    }else{
                        // Offline: login() will find no connection and show message "1".
                        wasOffline = 1
                        login(username, password)
                        countClick = 0
                    }
                    setFullScreen()
                } else {
                    // Handler() with no argument binds to the current thread's looper, which is
                    // the main thread here.
                    Handler().postDelayed(Runnable() {
                        countClick = 0
                    }, 2000)
                }
                Handler().postDelayed(Runnable() {
                    val circularProgressBar = findViewById<ProgressBar>(R.id.proCircular)
                    circularProgressBar.visibility = View.GONE
                }, 2000)
            }else{
                loadPublicIp()
            }
        }

        // Applies the stored language at startup. The !! throws if the preference yields null.
        val strKey = myPreference.language!!
        changeLanguageRealtime(strKey)
        findViewById<ImageView>(R.id.ivFlagCn).setOnClickListener {
            changeLanguageRealtime("cn")
        }

        findViewById<ImageView>(R.id.ivFlagEn).setOnClickListener {
            changeLanguageRealtime("en")
        }

        findViewById<ImageView>(R.id.ivFlagKh).setOnClickListener {
            changeLanguageRealtime("kh")
        }


        findViewById<ImageView>(R.id.ivFlagMa).setOnClickListener {
            changeLanguageRealtime("ma")
        }

        findViewById<ImageView>(R.id.ivFlagVn).setOnClickListener {
            changeLanguageRealtime("vn")
        }

        // Type 3 only stores the app info, with no prompt and no navigation.
        if(cd.isConnected(this)){
            loadAppInfo(this, "","", 3)
            loadPublicIp()
            wasOffline = 0
        }else{
            wasOffline = 1
        }
        // Reads the IP cached by an earlier run. loadPublicIp above is asynchronous, so its result
        // is not here yet.
        pubIP = sharedPref.getString("publicip", "127.0.0.1").toString()

        // Reads the preference again after 3000 ms, in case the request has saved an IP by then.
        // The request's listener also sets pubIP directly.
        if(pubIP == "127.0.0.1"){
            Handler().postDelayed(Runnable() {
                pubIP = sharedPref.getString("publicip", "127.0.0.1").toString()
            }, 3000)
        }

        // Volley delivers responses on the main thread after onCreate returns, so appVersion is
        // set before any app-info response compares it.
        appVersion = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tvVersion).text = "v"+appVersion

    }
    /**
     * Server-reported app version. It stays "" until a successful app-info response arrives.
     */
    var apiVersion = ""
    var androidlink = ""
    var appVersion = ""
    /**
     * types selects the follow-up: 1 logs in, 2 opens RegisterActivity, 3 only stores the data.
     * Each call creates a new request queue.
     */
    private fun loadAppInfo(context: Context, username: String, password: String, types : Int){
        val queue = Volley.newRequestQueue(context)
        val url = "https://service.example/index.php?page=app_info"
        val stringRequest = object : StringRequest(Method.GET, url,
            Response.Listener<String> { response ->

                if (response != null){
                    // Gson is used only to read the status code. The nested fields are read below
                    // with JSONObject.
                    val status = Gson().fromJson(response, UserEntity.DomainInfo::class.java)
                    if(status.code == "1"){
                        val jsonObj: JSONObject = JSONObject(response)
                        val data = jsonObj.getJSONObject("data")
                        apiVersion = data.getString("android_version")
                        androidlink = data.getString("android_link")
                        // Joins the array with "##", so ["a","b","c"] gives "a##b##c". Index 0
                        // overwrites, so repeated calls don't pile up. An empty array leaves
                        // newtab unchanged.
                        val ja = data.getJSONArray("new_tab")
                        val len = ja.length()
                        for (i in 0 until len) {
                            if(i == 0){
                                newtab = ja.get(i).toString()
                            }else{
                                newtab = newtab+"##"+ja.get(i).toString()
                            }
                        }
                        httpUri = data.getString("domain")
                        // Type 3 stops here after storing the fields.
                        if(types != 3){
                            // On a mismatch, only the install dialog appears, and neither login
                            // nor registration proceeds.
                            if(appVersion.trim() != apiVersion.trim()){
                                alertInstall(androidlink)
                            }else{
                                if(types == 1){
                                    login(username,password)
                                }else{
                                    startActivity(Intent(this, RegisterActivity::class.java).putExtra("pubIP", pubIP).putExtra("httpUri", httpUri).putExtra("newtab", newtab))
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                }
                            }
                        }
                    }
                }
            },
            Response.ErrorListener {error ->
                Log.d("888", error.message.toString())
                // Only type 1 tells the user. Failures of types 2 and 3 are just logged.
                if(types == 1){
                    showMessage("1")
                }
            })
        {}
        queue.add(stringRequest)
    }

    /**
     * Shows a 700x600 px dialog with a transparent background. Install opens the link through
     * ACTION_VIEW and leaves the dialog open. Touches outside do not dismiss it.
     */
    private fun alertInstall(url: String){
        val inflater = LayoutInflater.from(this)
        val convertView = inflater.inflate(R.layout.alert_install, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(convertView)
        val alertDialog = builder.show()
        alertDialog.window!!.setLayout(700,600)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        convertView.findViewById<Button>(R.id.btnInstall).text = "Install"
        val okButton = convertView.findViewById<Button>(R.id.btnCloseInstall)
        okButton.setOnClickListener {
            alertDialog.dismiss()
        }
        convertView.findViewById<Button>(R.id.btnInstall).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        alertDialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Gets strings from a context wrapped in the chosen locale, so labels change without
     * recreating the activity. It also saves the choice for the next attachBaseContext.
     */
    private fun changeLanguageRealtime(strKey: String){
        val config = WrapperLanguage.wrap(this, strKey).resources
        findViewById<Button>(R.id.btnRegister).text = config.getString(R.string.Register)
        findViewById<View>(R.id.btnLoginProgress).findViewById<TextView>(R.id.tvProgressbar).text = config.getString(R.string.Login)
        findViewById<EditText>(R.id.txtusername).hint = config.getString(R.string.Username)
        findViewById<EditText>(R.id.txtpwd).hint = config.getString(R.string.Password)
        myPreference.language = strKey
        // The chosen flag gets full opacity and the others half. A key outside these five updates
        // the labels but leaves the flags as they were.
        when(strKey){
            "kh" -> {
                findViewById<ImageView>(R.id.ivFlagCn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagMa).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagKh).alpha = 1f
                findViewById<ImageView>(R.id.ivFlagEn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagVn).alpha = 0.5f
            }
            "en" -> {
                findViewById<ImageView>(R.id.ivFlagCn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagMa).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagKh).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagEn).alpha = 1f
                findViewById<ImageView>(R.id.ivFlagVn).alpha = 0.5f
            }
            "cn" -> {
                findViewById<ImageView>(R.id.ivFlagCn).alpha = 1f
                findViewById<ImageView>(R.id.ivFlagMa).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagKh).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagEn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagVn).alpha = 0.5f
            }
            "ma" -> {
                findViewById<ImageView>(R.id.ivFlagCn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagMa).alpha = 1f
                findViewById<ImageView>(R.id.ivFlagKh).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagEn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagVn).alpha = 0.5f
            }
            "vn" -> {
                findViewById<ImageView>(R.id.ivFlagCn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagMa).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagKh).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagEn).alpha = 0.5f
                findViewById<ImageView>(R.id.ivFlagVn).alpha = 1f
            }
        }
    }

    /**
     * Runs before onCreate. It creates myPreference here so the base context already carries the
     * saved language.
     */
    override fun attachBaseContext(newBase: Context?) {

        myPreference = MyPreference(newBase!!)
        val strKey = myPreference.language
        super.attachBaseContext(WrapperLanguage.wrap(newBase, strKey!!))
    }
    /**
     * MediaPlayer.create prepares the raw resource. Playback starts only once the surface exists,
     * loops, and the player is released on ON_DESTROY.
     */
    private fun startVideoPlayBack() {

        val mediaPlayer = MediaPlayer.create(this@LoginActivity, R.raw.video)
        val surfaceView = findViewById<SurfaceView>(R.id.videoView)
        val holder = surfaceView.holder
        // Background video plays on the surface once it exists
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                mediaPlayer.setDisplay(surfaceHolder)
                mediaPlayer.isLooping = true
                mediaPlayer.start()
            }

            override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            // The player is not stopped here, only released at ON_DESTROY.
            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
            }
        })
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if(event == Lifecycle.Event.ON_DESTROY){
                mediaPlayer.release()
            }
        })
    }
    var pubIP = ""
    var httpUri = ""
    /**
     * "##"-separated tab list from app info, passed on to RegisterActivity and MainActivity.
     */
    var newtab = ""
    /**
     * Reads "ip" from the JSON reply into pubIP and saves it under "publicip", so later launches
     * start with it. Errors are only logged.
     */
    private fun loadPublicIp() {
        val queue = Volley.newRequestQueue(this)
        val url = "https://api.ipify.org?format=json"

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET, url, null,

            Response.Listener { response ->
                pubIP = response.get("ip").toString()
                val sharedPref = getPreferences(Context.MODE_PRIVATE)
                with (sharedPref.edit()) {
                    putString("publicip", pubIP)
                    apply()
                }

            },

            Response.ErrorListener { err ->
                Log.d("888", err.message.toString())
            }
        )

        queue.add(jsonObjectRequest)
    }
    /**
     * Checks the connection again. Message "3" appears only when both fields are empty; if just
     * one is empty, the request is still sent.
     */
    private fun login(username: String, password: String){
        val cd = ConnectionDetector()
        if (cd.isConnected(this)){
            if(username.isEmpty() && password.isEmpty()) {
                showMessage("3")
            }else{
                loginRequest(this, username, password)
            }
        }else{
            showMessage("1")
        }
    }

    /**
     * Maps a code to a localized title and text. "1" and "3" come from this class, and the other
     * codes arrive as the server's msg from loginRequest. Any other value gets placeholder text.
     * The button label comes from R.string.Cancel.
     */
    fun showMessage(msg: String) {
        val strKey = myPreference.language
        val config = WrapperLanguage.wrap(this, strKey!!).resources
        val ok = config.getString(R.string.Cancel)
        when (msg) {
            "1" -> {
                val title = config.getString(R.string.No_internet_connection)
                val content = config.getString(R.string.Please_turn_on_your_internet)
                alertDialog(title, content, ok)
            }
            "2" -> {
                val title = config.getString(R.string.Incorrect)
                val content = config.getString(R.string.Please_input_again)
                alertDialog(title, content, ok)
            }
            "3" -> {
                val title = config.getString(R.string.Data_empty)
                val content = config.getString(R.string.Please_input_your_data)
                alertDialog(title, content,  ok)
            }
            "-1" -> {
                val title = config.getString(R.string.Incorrect)
                val content = config.getString(R.string.User_suspended)
                alertDialog(title, content, ok)
            }
            "-2" -> {
                val title = config.getString(R.string.Incorrect)
                val content = config.getString(R.string.Username_and_password_not_match)
                alertDialog(title, content, ok)
            }
            "-3" -> {
                val title = config.getString(R.string.Incorrect)
                val content = config.getString(R.string.Empty_some_data_requirement)
                alertDialog(title, content, ok)
            }
            "-4" -> {
                val title = config.getString(R.string.Please_waiting)
                val content = config.getString(R.string.Loginmany)
                alertDialog(title, content, ok)
            }
            else ->{
                alertDialog("Defualt!", "Defualt", ok)
            }
        }
    }


    /**
     * Both buttons dismiss the dialog. The cancel button, and cancelling with back, also restore
     * immersive mode.
     */
    private fun alertDialog(title: String ,msg: String, strCancel: String) {
        val inflater = LayoutInflater.from(this)
        val convertView = inflater.inflate(R.layout.alert_dialog_internet, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(convertView)
        val alertDialog = builder.show()
        alertDialog.window!!.setLayout(700,600)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        convertView.findViewById<TextView>(R.id.tvTitle).text = title
        convertView.findViewById<TextView>(R.id.tvContent).text = msg
        convertView.findViewById<Button>(R.id.btnCancel).text = strCancel
        val okButton = convertView.findViewById<Button>(R.id.btnCloseInternet)
        okButton.setOnClickListener {
            alertDialog.dismiss()
        }

        convertView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            alertDialog.dismiss()
            setFullScreen()
        }
        alertDialog.setOnCancelListener{
            setFullScreen()
        }
        // Resetting countClick lets the login button start a new attempt after any message.
        countClick = 0
    }
    /**
     * Does not call super, so back never leaves this screen. It only reapplies full screen.
     */
    override fun onBackPressed() {
        setFullScreen()
    }
    private fun clearPreferences() {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString("username", "")
            putString("password", "")
            apply()
        }
    }
    /**
     * Algorithm name given to KeyFactory in toPublickey.
     */
    val CRYPTO_METHOD = "RSA"

    val CRYPTO_BITS = 2048

    /**
     * PKCS#1 v1.5 padding: a 2048-bit key takes at most 245 plaintext bytes (256 - 11). A longer
     * keyString makes doFinal throw, which loginRequest catches.
     */
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Parses the Base64 public key, encrypts the message's UTF-8 bytes in one doFinal call, and
     * Base64-encodes the result. Base64.DEFAULT inserts line breaks into the output.
     */
    fun encrypt(message: String, key: String): String {
        val publicKey: PublicKey = toPublickey(key)
        val cipher: Cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        val encryptedBytes: ByteArray = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    /**
     * Expects Base64 of a DER X.509 SubjectPublicKeyInfo. Bad input throws the declared
     * exceptions.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun toPublickey(encoded: String): PublicKey {
        val decoded = Base64.decode(encoded, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(decoded)
        val keyFactory : KeyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(keySpec)
    }
    /**
     * Sends username and password as POST form fields through getParams. A response code of "1"
     * means success.
     */
    private fun loginRequest(context: Context, username: String, password: String){
        val queue = Volley.newRequestQueue(context)
        val url = "https://service.example/?page=login_submitter"
        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String> { response ->

                if (response != null){
                    // status.data is read only in the success branch below.
                    val status = Gson().fromJson(response, UserEntity.MineUserInfo::class.java)
                    val code = status.code
                    val msg = status.msg
                    if(code == "1") {
                        val gwebb = GlobalVariable()
                        val gwebid = gwebb.gweb_id
                        val value = status.data.useracc
                        val uaid = status.data.password
                        val pubb = gwebb.fromWhere
                        val sessid = status.data.session_id
                        val userid = status.data.user_id

                        // Stores the username with an empty password, so a later launch prefills
                        // only the username.
                        savePreferences(value, "")
                        // Joins seven fields with "**": gweb_id, useracc, the returned password
                        // field, pubIP, fromWhere, session_id and user_id.
                        val keyString = gwebid+"**"+value+"**"+uaid+"**"+pubIP+"**"+pubb+"**"+sessid+"**"+userid

                        try {
                            // RSA-encrypted session key, made URL-safe
                            val encKey = encrypt(keyString, gwebb.pubKey).replace("+", ".").replace("/", "_").replace("=", "-")
                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("userid", userid)
                            intent.putExtra("sessid", sessid)
                            intent.putExtra("keys", encKey)
                            intent.putExtra("httpUri", httpUri)
                            intent.putExtra("newtab", newtab)
                            startActivity(intent)
                            // finish() removes the login screen, so back from MainActivity does
                            // not return here.
                            finish()
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            countClick = 0
                        }catch (e: Exception){
                            Log.d("888key", e.message.toString())
                        }


                    }else{
                        // The server's msg is matched against showMessage's codes. Unmatched text
                        // gets the placeholder dialog.
                        showMessage(msg)
                    }

                }
            },
            Response.ErrorListener {error ->
                Log.d("888", error.message.toString())
                // Any network error is reported as no internet connection.
                showMessage("1")
            })
        {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["username"] = username
                params["password"] = password
                return params
            }
        }
        queue.add(stringRequest)
    }
    /**
     * Writes both keys together in one apply(), which saves asynchronously.
     */
    fun savePreferences(username: String, password: String) {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString("username", username)
            putString("password", password)
            apply()
        }
    }
    /**
     * The flags are distinct single bits, so xor gives the same value as or. This is reapplied
     * after dialogs and keyboard use, when the system bars can reappear.
     */
    private fun setFullScreen() {
        this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                xor View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                xor View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                xor View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
    /**
     * Called from onCreate before setContentView, because requestWindowFeature must come first.
     */
    private fun hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
