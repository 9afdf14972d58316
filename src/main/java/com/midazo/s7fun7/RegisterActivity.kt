package com.midazo.s7fun7

import androidx.appcompat.app.AppCompatActivity

// The screen that Register opens; LoginActivity starts it with pubIP, httpUri and newtab
class RegisterActivity : AppCompatActivity()
