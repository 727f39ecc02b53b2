/*
 * Forwards Timber log calls of ERROR or DEBUG priority to Crashlytics as breadcrumbs, storing the
 * priority as a custom key, and records any attached throwable as a non-fatal; other priorities
 * are dropped.
 */
package com.quavebex.corp.msc15.logging

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsLogTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        if (priority == Log.ERROR || priority == Log.DEBUG) {

            crashlytics.setCustomKey("prority", priority)
            // Tag and message are joined with no separator, and a null tag becomes the text
            // "null".
            crashlytics.log(tag + message)
            if (t != null) {
                crashlytics.recordException(t)
            }
        }
    }
}
