/*
 * Exposes the running Application through a static field set in onCreate; reading it before then
 * throws.
 */
package com.example.kimmy

import android.app.Application

class KimmyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: KimmyApplication
            private set
    }
}
