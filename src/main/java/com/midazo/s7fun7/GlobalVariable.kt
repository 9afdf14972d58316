package com.midazo.s7fun7

class GlobalVariable {
    val gweb_id = "1"
    val fromWhere = "android"

    // base64 X.509 RSA public key (CRYPTO_BITS) that the session string is encrypted with
    val pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu1cX4ae/UghDiug15iEgSVnsOewaqixTmJ56M24C+v2scU5nnCZV1qBkAavSYv0q1XwN6Hhb3CdTOOYx2AX8ewtyZpbcAUqPPQHaKf7jzryjpBONjFnDIFsRFsnx2lmRyLjsxoGRgYYQY+BGwEEBRaSmlALwDdGd8d2SLVLGFh6ZuPWFkY9dWy5IuAxvER6cPGmlsPJu9VprYLeSk3eIPh249rpxdQTIHyyoUKlFljJ7ZVDZqp9zGzHH+N4tXJ4NRv+lBgxcQlGd5n0xhCr8hUUlsFynWu1Qjgw/c4nGoPHdFMpWmd+bdZS+NSBDmZm7gkCZ+Bm+ikNRczIUzGjcuwIDAQAB"
}
