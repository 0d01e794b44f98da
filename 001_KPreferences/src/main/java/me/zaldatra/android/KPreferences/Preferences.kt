package me.zaldatra.android.KPreferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Holds the context that resolves key resources and the file that all delegates share.
 */
abstract class Preferences {
    internal val ctx: Context
    val prefs: SharedPreferences

    constructor(context: Context) {
        ctx = context
        // Uses the app's default preference file, the same one shared by PreferenceManager-based
        // screens.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    constructor(context: Context, name: String) {
        ctx = context
        // Uses a separate named file, private to this app.
        prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
