package com.midazo.s7fun7

import androidx.appcompat.app.AppCompatActivity

// The screen that a login opens; LoginActivity starts it with userid, sessid, keys, httpUri and newtab
class MainActivity : AppCompatActivity()
